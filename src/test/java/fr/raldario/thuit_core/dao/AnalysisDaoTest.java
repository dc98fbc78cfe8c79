/*
 * Checks thuit_core's SQL DAOs for analyses, analysis result headers with their lines, and AES
 * records on the database LibDaoBase sets up. Beans are filled with LibDaoBase's set, which takes
 * name and value pairs, and list; child-to-parent links are read with Robolectric's getField.
 * Saving a parent also saves the children it holds, and the tests check that link from both sides.
 */
package fr.raldario.thuit_core.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.util.ReflectionHelpers.getField;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import fr.raldario.thuit_core.beans.AesBeans;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AnalysisResultBeans;
import fr.raldario.thuit_core.beans.AnalysisResultHeaderBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.dao.sql.AesDaoImpl;
import fr.raldario.thuit_core.dao.sql.AnalysisDaoImpl;
import fr.raldario.thuit_core.dao.sql.AnalysisResultDaoImpl;
import fr.raldario.thuit_core.dao.sql.AnalysisResultHeaderDaoImpl;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

/** thuit_core's analysis, analysis result (header and lines) and AES DAOs. */
public class AnalysisDaoTest extends LibDaoBase {

    /** Analyses are found by local key and deleted per appointment. */
    @Test
    public void analysesAreDeletedByAppointment() throws Exception {
        // Two analyses belong to appointment a and one to another appointment, so the delete below
        // can be shown to stop at a.
        AnalysisBeans first = new AnalysisBeans(), second = new AnalysisBeans(), other = new AnalysisBeans();
        AppointmentDaoImpl appointments = new AppointmentDaoImpl(ctx);
        AppointmentBeans a = appointments.create(env, set(new AppointmentBeans(), "analysisList", list(first, second)));
        appointments.create(env, set(new AppointmentBeans(), "analysisList", list(other)));
        AnalysisDaoImpl dao = new AnalysisDaoImpl(ctx);
        // The analysis found by its key points back to appointment a, which the create set up
        // through analysisList.
        assertEquals(a.getId(), ((AppointmentBeans) getField(dao.find(env, second.getPK()), "appointment")).getId());
        // Deleting by appointment id returns the number of rows removed, 2, and leaves the other
        // appointment's analysis.
        assertEquals(2, dao.delete(env, a.getId()));
        assertNull(dao.find(env, first.getPK()));
        assertEquals(other.getId(), dao.find(env, other.getPK()).getId());
    }

    /** The header finders (read flag, patient, offset and limit), counts, older ones, saves with lines, mark all read. */
    @Test
    public void resultHeaders() throws Exception {
        AnalysisResultHeaderDaoImpl dao = new AnalysisResultHeaderDaoImpl(ctx);
        // The arguments are sampler, establishment, patient, result date, read flag and dateO;
        // only h2 is read and only h4 has a dateO.
        AnalysisResultHeaderBeans h1 = header("S1", "E9", "P1", day(-1, 8), false, null);
        AnalysisResultHeaderBeans h2 = header("S1", null, "P2", day(-2, 8), true, null);
        AnalysisResultHeaderBeans h3 = header("S9", "E1", "P1", day(-3, 8), false, null);
        AnalysisResultHeaderBeans h4 = header("S1", null, "P1", day(-4, 8), false, day(-1, 9));
        AnalysisResultHeaderBeans h5 = header("S9", "E9", "P1", day(-5, 8), false, null);
        AnalysisResultHeaderBeans h6 = header("S1", null, "P1", day(-40, 8), false, null);
        set(h1, "resultLines", list(new AnalysisResultBeans(), new AnalysisResultBeans()));
        for (AnalysisResultHeaderBeans h : List.of(h1, h2, h3, h4, h5, h6)) {
            dao.save(env, h);
        }

        // Sampler S1 or establishment E1, unread: h1, h3 (S9 but E1) and h6, in result-date order;
        // h2 is read, h4 has a dateO and h5 matches neither.
        assertEquals(ids(h1, h3, h6), ids(dao.find(env, "S1", "E1", false, null, null)));
        // With read ones included the list is h1, h2, h3, h6; skipping 1 and taking 2 gives h2 and
        // h3.
        assertEquals(ids(h2, h3), ids(dao.find(env, "S1", "E1", true, 1L, 2L)));
        // With no establishment only S1 matters: h1, h2 and h6, with h4 still left out.
        assertEquals(ids(h1, h2, h6), ids(dao.find(env, "S1", null, true, null, null)));
        assertEquals(ids(h2), ids(dao.find(env, "S1", "P2", "E1", true, null, null)));
        assertEquals(3, dao.count(env, "S1", "E1", false));
        // Adding patient P1 keeps h1, h3 and h6, so there are still 3.
        assertEquals(3, dao.count(env, "S1", "P1", "E1", false));
        // Compared as a set because this check does not depend on order.
        assertEquals(Set.of(h4.getId(), h6.getId()), new HashSet<>(ids(dao.findOlder(env, day(-30, 0)))));

        AnalysisResultHeaderBeans back = dao.find(env, h1.getPK());
        assertEquals(2, back.getResultLines().size());
        AnalysisResultBeans line = back.getResultLines().iterator().next();
        // Each saved line's header field points to h1.
        assertEquals(h1.getId(), ((AnalysisResultHeaderBeans) getField(new AnalysisResultDaoImpl(ctx).find(env, line.getPK()), "header")).getId());

        // Each pass builds new beans with the same server keys, so saveByServerPK has to match
        // them instead of inserting again.
        for (int i = 0; i < 2; i++) { // the server sends header 70 with line 71 twice
            AnalysisResultHeaderBeans sent = set(header("S1", null, "P1", new Date(), false, null), "serverPK", "70",
                    "resultLines", list(set(new AnalysisResultBeans(), "serverPK", "71")));
            dao.saveByServerPK(env, sent);
        }
        // After two saves, header 70 still has a single line.
        assertEquals(1, dao.find(env, dao.findByServerPK(env, "70", AnalysisResultHeaderBeans.class).getPK()).getResultLines().size());
        // Seven headers are marked read, the six above plus header 70, after which no unread S1/E1
        // header is counted.
        assertEquals(7, dao.updateReadAll(env));
        assertEquals(0, dao.count(env, "S1", "E1", false));
    }

    /** saveByServerPK keeps the local pdf and uploaded flag of a known AES; find gives the first one. */
    @Test
    public void aesKeepsLocalPdf() throws Exception {
        AesDaoImpl dao = new AesDaoImpl(ctx);
        AesBeans local = set(new AesBeans(), "serverPK", "5");
        local.setPdf("aes-5.pdf");
        local.setUploaded(true);
        dao.create(env, local);

        // Matched to the local row by serverPK "5", so sent takes that row's id.
        AesBeans sent = dao.saveByServerPK(env, set(new AesBeans(), "serverPK", "5"));
        AesBeans other = dao.saveByServerPK(env, set(new AesBeans(), "serverPK", "6"));
        AesBeans back = dao.find(env, local.getPK());
        // The pdf and uploaded flag set locally survive the server's copy, which carries neither,
        // and the row is marked sync.
        assertEquals(List.of(local.getId(), "aes-5.pdf", true, true), List.of(sent.getId(), back.getPdf(), back.isUploaded(), back.isSync()));
        // A new serverPK starts not uploaded and is marked sync.
        assertEquals(List.of(false, true), List.of(dao.find(env, other.getPK()).isUploaded(), other.isSync()));
        assertNull(dao.find(env, other.getPK()).getPdf());
        // find with no key returns the first row, the one created first.
        assertEquals(local.getId(), dao.find(env).getId());
    }

    private static AnalysisResultHeaderBeans header(String samplerId, String establishmentId, String patientId, Date resultDate,
            boolean read, Date dateO) throws Exception {
        return set(new AnalysisResultHeaderBeans(), "samplerId", samplerId, "establishmentSampleId", establishmentId,
                "patientId", patientId, "resultDate", resultDate, "read", read, "dateO", dateO);
    }
}
