/*
 * Sorts racing deposits by ascending order value, putting null entries before any non-null one and
 * treating two nulls as equal.
 */
package fr.raldario.thuitcoursier.tour;

import fr.raldario.thuit_core.beans.RacingDepositBeans;

import java.util.Comparator;

public class RacingDepositOrderComparator implements Comparator<RacingDepositBeans> {

    @Override
    public int compare(RacingDepositBeans o1, RacingDepositBeans o2) {
        if (o1 == null) {
            return o2 == null ? 0 : -1;
        } else if (o2 == null) {
            return 1;
        } else {
            return Integer.compare(o1.getOrder(), o2.getOrder());
        }
    }
}
