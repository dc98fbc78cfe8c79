package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;

/**
 * A tour of a driver on a racing, with its stops (deposits), the conteners taken along and the
 * scanned bags.
 * <p>
 * The three lists are not columns: their rows are in tourDeposit, tourContener and tourBag, linked
 * by the tour's local id (column tour_id), and the SQL DAO reads and writes them. They travel with
 * the tour in JSON and in intents. The driver is stored by its server PK (column driverPK) and read
 * back from the driver table.
 */
@DatabaseTable(tableName = "tour")
public class TourBeans extends AbstractBeans {

    private static final long serialVersionUID = 1961466740358839236L;

    @DatabaseField
    protected Date beginDate;

    @DatabaseField
    protected Date endDate;

    /**
     * Catalog id of the tour's state (CatalogDao.IN_PROGRESS while running).
     */
    @DatabaseField
    protected Long finishId;

    @DatabaseField
    protected Long lateId;

    @DatabaseField(columnName = "driverPK", foreign = true, foreignColumnName = "serverPK", foreignAutoRefresh = true)
    protected DriverBeans driver;

    /**
     * Server PK of the racing.
     */
    @DatabaseField(index = true)
    protected String racingPK;

    /**
     * Server PK of the vehicle, null until one is chosen.
     */
    @DatabaseField
    protected String vehiclePK;

    @DatabaseField
    protected int bagNumber;

    @DatabaseField
    protected int unknownBagNumber;

    protected List<TourDepositBeans> depositList = new ArrayList<>();

    protected List<TourContenerBeans> contenerList = new ArrayList<>();

    protected List<TourBagBeans> bagList = new ArrayList<>();

    public TourBeans() {
        super();
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getFinishId() {
        return finishId;
    }

    public void setFinishId(Long finishId) {
        this.finishId = finishId;
    }

    public Long getLateId() {
        return lateId;
    }

    public void setLateId(Long lateId) {
        this.lateId = lateId;
    }

    public DriverBeans getDriver() {
        return driver;
    }

    public void setDriver(DriverBeans driver) {
        this.driver = driver;
    }

    public String getRacingPK() {
        return racingPK;
    }

    public void setRacingPK(String racingPK) {
        this.racingPK = racingPK;
    }

    public String getVehiclePK() {
        return vehiclePK;
    }

    public int getBagNumber() {
        return bagNumber;
    }

    public void setBagNumber(int bagNumber) {
        this.bagNumber = bagNumber;
    }

    public int getUnknownBagNumber() {
        return unknownBagNumber;
    }

    public void setUnknownBagNumber(int unknownBagNumber) {
        this.unknownBagNumber = unknownBagNumber;
    }

    /**
     * The live list: adding or removing here changes the tour.
     */
    public List<TourDepositBeans> getDepositList() {
        return depositList;
    }

    /**
     * Each deposit gets this tour as its tour.
     */
    public void setDepositList(List<TourDepositBeans> depositList) {
        this.depositList = depositList == null ? new ArrayList<TourDepositBeans>() : depositList;
        for (TourDepositBeans deposit : this.depositList) {
            deposit.setTour(this);
        }
    }

    public List<TourContenerBeans> getContenerList() {
        return contenerList;
    }

    /**
     * Each contener gets this tour as its tour.
     */
    public void setContenerList(List<TourContenerBeans> contenerList) {
        this.contenerList = contenerList == null ? new ArrayList<TourContenerBeans>() : contenerList;
        for (TourContenerBeans contener : this.contenerList) {
            contener.setTour(this);
        }
    }

    public List<TourBagBeans> getBagList() {
        return bagList;
    }

    /**
     * Each bag gets this tour as its tour.
     */
    public void setBagList(List<TourBagBeans> bagList) {
        this.bagList = bagList == null ? new ArrayList<TourBagBeans>() : bagList;
        for (TourBagBeans bag : this.bagList) {
            bag.setTour(this);
        }
    }

    /**
     * A deep copy, taken through serialization: the copy's deposits, conteners and bags are copies
     * too, and point to the copied tour. The driver is copied as well.
     */
    @Override
    public TourBeans clone() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(this);
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            TourBeans copy = (TourBeans) in.readObject();
            in.close();
            return copy;
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Copie de la tournée impossible", e);
        }
    }

    /**
     * Takes in the server's copy of this same tour (pTour, as returned by an upload): its server
     * PK, and those of the deposits, conteners and bags matched in it, go into this tour's own
     * objects, which keep their local ids and their values. An object also takes the server's sync
     * flag, but only when it has not changed since the copy was sent (same values as the server's
     * copy; for the tour, also the same children), so later changes still get uploaded. Nothing is
     * done when pTour is another tour.
     */
    public void merge(TourBeans pTour) {
        if (pTour == null || pTour == this || !isSameTour(pTour)) {
            return;
        }

        boolean unchanged = hasSameContent(pTour)
                && depositList.size() == pTour.getDepositList().size()
                && contenerList.size() == pTour.getContenerList().size()
                && bagList.size() == pTour.getBagList().size();

        // & rather than &&, so every list gets its keys merged.
        unchanged &= mergeList(depositList, pTour.getDepositList(), TourDepositBeans::isSame,
                TourDepositBeans::hasSameContent);
        unchanged &= mergeList(contenerList, pTour.getContenerList(), TourContenerBeans::isSame,
                TourContenerBeans::hasSameContent);
        unchanged &= mergeList(bagList, pTour.getBagList(), TourBagBeans::isSame, TourBagBeans::hasSameContent);

        mergeKeys(this, pTour, unchanged);
    }

    /**
     * Merges the keys of each local child with those of the server child it matches (each server
     * child matches once). True when every local child matched one with the same content.
     */
    private static <T extends AbstractBeans> boolean mergeList(List<T> pLocals, List<T> pServers,
            BiPredicate<T, T> pIsSame, BiPredicate<T, T> pHasSameContent) {
        boolean unchanged = true;
        List<T> free = new ArrayList<>(pServers);
        for (T local : pLocals) {
            T server = null;
            for (T candidate : free) {
                if (pIsSame.test(local, candidate)) {
                    server = candidate;
                    break;
                }
            }
            if (server == null) {
                unchanged = false;
            } else {
                free.remove(server);
                boolean same = pHasSameContent.test(local, server);
                mergeKeys(local, server, same);
                unchanged = unchanged && same;
            }
        }
        return unchanged;
    }

    /**
     * Same tour: same uuid or same server PK, or else the same local id.
     */
    private boolean isSameTour(TourBeans pTour) {
        return isSameBeans(this, pTour) || (getId() != 0 && getId() == pTour.getId());
    }

    /**
     * Same values in every column of the tour sent to the server.
     */
    private boolean hasSameContent(TourBeans pTour) {
        return Objects.equals(beginDate, pTour.beginDate)
                && Objects.equals(endDate, pTour.endDate)
                && Objects.equals(finishId, pTour.finishId)
                && Objects.equals(lateId, pTour.lateId)
                && Objects.equals(racingPK, pTour.racingPK)
                && Objects.equals(vehiclePK, pTour.vehiclePK)
                && bagNumber == pTour.bagNumber
                && unknownBagNumber == pTour.unknownBagNumber
                && Objects.equals(driver == null ? null : driver.getServerPK(),
                        pTour.driver == null ? null : pTour.driver.getServerPK());
    }

    /**
     * Two copies of one record: same uuid, or same server PK.
     */
    static boolean isSameBeans(AbstractBeans pLocal, AbstractBeans pServer) {
        return (pLocal.getUuid() != null && pLocal.getUuid().equals(pServer.getUuid()))
                || (pLocal.getServerPK() != null && pLocal.getServerPK().equals(pServer.getServerPK()));
    }

    private static void mergeKeys(AbstractBeans pLocal, AbstractBeans pServer, boolean pUnchanged) {
        if (pServer.getServerPK() != null) {
            pLocal.setServerPK(pServer.getServerPK());
        }
        if (pUnchanged) {
            pLocal.setSync(pServer.isSync());
        }
    }
}
