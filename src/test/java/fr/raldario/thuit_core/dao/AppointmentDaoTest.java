/*
 * Exercises the SQL appointment DAO on the fresh per-test database that LibDaoBase opens. Beans
 * are filled through reflection with set, because many of their fields have no setter. Each test
 * builds its fixtures, stores them through the DAO and reads them back, checking the nested lists
 * with sizes, which always reports them in one fixed order. The three tests cover a full save
 * followed by a relinking save, the state saveByServerPK derives from server copies, and the
 * sampler, patient and sync finders with the per-day counts. Analyses that appointments refer to
 * are saved first so the read-back can resolve them.
 */
package fr.raldario.thuit_core.dao;

import static fr.raldario.core.dao.CatalogDao.NO;
import static fr.raldario.core.dao.CatalogDao.YES;
import static fr.raldario.thuit_core.beans.AppointmentBeans.PrintStatus.NOT_PRINTABLE;
import static fr.raldario.thuit_core.beans.AppointmentBeans.PrintStatus.PRINTABLE;
import static fr.raldario.thuit_core.beans.AppointmentBeans.PrintStatus.PRINTED;
import static fr.raldario.thuit_core.beans.AppointmentBeans.Section.INF_PAT;
import static fr.raldario.thuit_core.beans.AppointmentBeans.Section.PRE_REQUEST;
import static fr.raldario.thuit_core.beans.AppointmentBeans.Section.SAMPLE;
import static fr.raldario.thuit_core.beans.AppointmentBeans.Section.TODO_ESTABLISHMENT;
import static fr.raldario.thuit_core.beans.AppointmentBeans.Section.TODO_SAMPLER;
import static fr.raldario.thuit_core.beans.AppointmentBeans.Section.WAITING_SAMPLE;
import static fr.raldario.thuit_core.beans.AppointmentBeans.Status.ERROR;
import static fr.raldario.thuit_core.beans.AppointmentBeans.Status.NOT_SYNCHRONIZED;
import static fr.raldario.thuit_core.beans.AppointmentBeans.Status.SYNCHRONIZED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.util.ReflectionHelpers.getField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.dao.sql.FactDaoImpl;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentAttachmentBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.AppointmentPrescriptionBeans;
import fr.raldario.thuit_core.beans.BarCodeBeans;
import fr.raldario.thuit_core.beans.DmdivResultBeans;
import fr.raldario.thuit_core.beans.DrugBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.beans.SampleBeans;
import fr.raldario.thuit_core.beans.SentenceBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl.AppointmentFilter;
import fr.raldario.thuit_core.dao.sql.AppointmentPrescriptionDaoImpl;
import fr.raldario.thuit_core.dao.sql.PrescriptionDaoImpl;

/** thuit_core's appointment DAO with the DAOs of its lists and links. */
public class AppointmentDaoTest extends LibDaoBase {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own DAO on the
     * database that LibDaoBase reopens before it.
     */
    private final AppointmentDaoImpl dao = new AppointmentDaoImpl(ctx);

    /** Saved with every list, an appointment reads back whole; saved again, its links are replaced. */
    @Test
    public void savedAppointmentReadsBackWholeAndIsRelinked() throws Exception {
        // Stored first because the appointment's analysis link names analysisPK 77, and the
        // read-back below expects to reach this record's serverPK through it.
        new BiologyAnalysisDaoImpl(ctx).save(env, set(new BiologyAnalysisBeans(), "serverPK", "77"));
        PatientBeans patient = set(new PatientBeans(), "internalPK", "P1");
        // kept stays linked through both saves, dropped is unlinked by the second save, and shared
        // is also linked by a second appointment, so it is still in use after a lets it go.
        PrescriptionBeans kept = new PrescriptionBeans(), dropped = new PrescriptionBeans(), shared = new PrescriptionBeans();
        FactBeans keptFact = fact("a.pdf"), droppedFact = fact("b.pdf");
        // a fills every list, giving sizes 3, 1, 2, 1, 1, 1, 1, 2 in the order sizes uses.
        AppointmentBeans a = set(new AppointmentBeans(), "patient", patient, "prescriptionList", links(kept, dropped, shared),
                "analysisList", list(set(new AnalysisBeans(), "analysisPK", "77")), "drugList", list(new DrugBeans(), new DrugBeans()),
                "sampleList", list(new SampleBeans()), "barcodeList", list(new BarCodeBeans()), "sentenceList", list(new SentenceBeans()),
                "dmdivResultList", list(new DmdivResultBeans()), "attachmentList", attachments(keptFact, droppedFact));
        dao.create(env, a);
        // A second appointment of the same patient, holding the only other link to shared.
        dao.create(env, set(new AppointmentBeans(), "patient", patient, "prescriptionList", links(shared)));

        AppointmentBeans back = dao.find(env, a.getPK());
        assertEquals("P1", getField(back.getPatient(), "internalPK"));
        assertEquals("77", ((BiologyAnalysisBeans) getField(back.getAnalysisList().iterator().next(), "analysis")).getServerPK());
        // In sizes order: 3 prescriptions, 1 analysis, 2 drugs, one each of sample, barcode,
        // sentence and dmdiv result, and 2 attachments.
        assertEquals(List.of(3, 1, 2, 1, 1, 1, 1, 2), sizes(back));
        FactBeans fact = back.getAttachmentList().iterator().next().getFact();
        // The stored fact is tied to the appointment through fatherInternalId and to the patient
        // through entityInternalPk, and the first attachment read back is a.pdf.
        assertEquals(List.of(a.getPK(), patient.getPK(), "a.pdf"),
                List.of(getField(fact, "fatherInternalId"), getField(fact, "entityInternalPk"), fact.getEnclosure().getLink()));
        // An unknown key yields null rather than an exception.
        assertNull(dao.find(env, "999"));

        // a keeps its other lists, so only three change: prescriptions become kept and added,
        // drugs are emptied, and attachments shrink to keptFact.
        PrescriptionBeans added = new PrescriptionBeans();
        set(a, "prescriptionList", links(kept, added), "attachmentList", attachments(keptFact), "drugList", list());
        dao.save(env, a);
        // Gives 2, 1, 0, 1, 1, 1, 1, 1; the empty drug list clears the stored drugs instead of
        // leaving them in place.
        assertEquals(List.of(2, 1, 0, 1, 1, 1, 1, 1), sizes(dao.find(env, a.getPK())));
        PrescriptionDaoImpl prescriptions = new PrescriptionDaoImpl(ctx);
        FactDaoImpl facts = new FactDaoImpl(ctx);
        // refresh gives 1 for a row still stored and 0 for one that is gone. The unlinked
        // prescription and fact are deleted, while shared survives because the second appointment
        // still links it.
        assertEquals(List.of(1, 1, 1, 0, 1, 0), List.of(prescriptions.refresh(env, kept), prescriptions.refresh(env, added),
                prescriptions.refresh(env, shared), prescriptions.refresh(env, dropped),
                facts.refresh(env, keptFact), facts.refresh(env, droppedFact)));
        AppointmentPrescriptionDaoImpl uses = new AppointmentPrescriptionDaoImpl(ctx);
        // countUse counts the appointments linking each prescription: shared is now linked only by
        // the second appointment, kept by a, and dropped by none.
        assertEquals(List.of(1L, 1L, 0L), List.of(uses.countUse(env, shared.getId()), uses.countUse(env, kept.getId()),
                uses.countUse(env, dropped.getId())));
    }

    /** saveByServerPK works out section, status and print status, and a second copy replaces the first. */
    @Test
    public void saveByServerPKComputesSectionAndStatuses() throws Exception {
        BiologyAnalysisDaoImpl analyses = new BiologyAnalysisDaoImpl(ctx);
        // 77 has sendSidepId YES and 78 has NO; the dmdiv results below point at one or the other
        // through analysisId.
        analyses.save(env, set(new BiologyAnalysisBeans(), "serverPK", "77", "sendSidepId", YES));
        analyses.save(env, set(new BiologyAnalysisBeans(), "serverPK", "78", "sendSidepId", NO));
        // Yesterday at 09:00. Copies given this sample date come back with over true, and those
        // without it come back false.
        Date sampled = day(-1, 9);
        // The cases: 10 is sampled, synced, with a dmdiv result on 77. 11 is sampled and unsynced,
        // on 78. 12 is a sampled work with an errorMessage. 13 is a work with no sample. 14 has
        // neither sample nor sampler. 15 has a sampler but no sample.
        dao.saveByServerPK(env, List.of(
                server("10", sampled, NO, "S1", "sync", true, "dmdivResultList", list(dmdiv("d1", 77L)),
                        "drugList", list(set(new DrugBeans(), "serverPK", "g1"), set(new DrugBeans(), "serverPK", "g2"))),
                server("11", sampled, NO, "S1", "dmdivResultList", list(dmdiv("d2", 78L))),
                server("12", sampled, YES, "S1", "sync", true, "errorMessage", "refus"),
                server("13", null, YES, "S1"),
                server("14", null, NO, null),
                server("15", null, NO, "S1")));
        // Each line checks section, over, status and print status together, in that order.
        assertState("10", SAMPLE, true, SYNCHRONIZED, PRINTABLE);
        assertState("11", SAMPLE, true, NOT_SYNCHRONIZED, NOT_PRINTABLE);
        // 12 differs from 10 in being a work with an errorMessage, and it ends in PRE_REQUEST with
        // status ERROR.
        assertState("12", PRE_REQUEST, true, ERROR, NOT_PRINTABLE);
        assertState("13", INF_PAT, false, NOT_SYNCHRONIZED, NOT_PRINTABLE);
        // 14 and 15 differ only by the sampler: without one the appointment waits on the
        // establishment, with one it waits on the sampler.
        assertState("14", TODO_ESTABLISHMENT, false, NOT_SYNCHRONIZED, NOT_PRINTABLE);
        assertState("15", TODO_SAMPLER, false, NOT_SYNCHRONIZED, NOT_PRINTABLE);

        // The local id is kept to show that the next copy of 10 overwrites this row rather than
        // adding a new one.
        int id = dao.findByServerPK(env, "10").getId();
        // This copy has no sync flag, sets printStatus PRINTED, and brings one dmdiv result and
        // one drug.
        dao.saveByServerPK(env, server("10", sampled, NO, "S1", "printStatus", PRINTED, "dmdivResultList", list(dmdiv("d3", 77L)),
                "drugList", list(set(new DrugBeans(), "serverPK", "g3"))));
        // Status falls back to NOT_SYNCHRONIZED, while the PRINTED status on the copy is kept.
        assertState("10", SAMPLE, true, NOT_SYNCHRONIZED, PRINTED);
        AppointmentBeans back = dao.find(env, String.valueOf(id));
        // Only the copy's drug and dmdiv result remain; the earlier two drugs and d1 are gone.
        assertEquals(List.of(0, 0, 1, 0, 0, 0, 1, 0), sizes(back));
        // Still six appointments, because the copy replaced 10 in place.
        assertEquals(6, dao.find(env).size());
    }

    /** The finders, the counts and deleteAll over one sampler's day plan and one patient's history. */
    @Test
    public void findersAndCounts() throws Exception {
        // Stored so that the history's analysis links read back with their analysis set, as
        // checked on the first history entry.
        new BiologyAnalysisDaoImpl(ctx).save(env, set(new BiologyAnalysisBeans(), "serverPK", "77"));
        PatientBeans patient = set(new PatientBeans(), "internalPK", "P1");
        // a1 is S1 at E1 today at 09:00, validated 9 days ago, and carries the hash that
        // findByFastcovidHash looks up.
        AppointmentBeans a1 = todo("S1", "E1", day(0, 9), TODO_SAMPLER, "dateValidation", day(-9, 1), "qrcodeOrigin", "hash1");
        // a2 has no sampler yet is returned for S1, and its collectorId 5 makes it the only
        // collected appointment.
        AppointmentBeans a2 = todo(null, "E1", day(0, 10), TODO_ESTABLISHMENT, "dateValidation", day(-10, 1), "collectorId", 5L);
        // Another sampler's appointment, waiting for its sample. No S1 query returns it, and
        // neither do findNotSync or findTodo.
        todo("S2", "E1", day(0, 11), WAITING_SAMPLE);
        // At establishment E2, so only queries without an establishment see it.
        AppointmentBeans a4 = todo("S1", "E2", day(0, 12), TODO_SAMPLER);
        // a5 has dateO set and appears in no findBySampler result, yet findNotSync, findTodo and
        // countByDate include it.
        AppointmentBeans a5 = todo("S1", "E1", day(0, 13), TODO_SAMPLER, "dateO", day(0, 14));
        AppointmentBeans a6 = todo("S1", "E1", day(1, 9), TODO_SAMPLER, "dateValidation", day(-8, 1));
        // Index 0 stays empty, so s[i] is the appointment sampled i days ago.
        AppointmentBeans[] s = new AppointmentBeans[6];
        for (int i = 1; i <= 5; i++) { // sampled on day -i; s4 is a work (workId YES), s5 has no analysis
            s[i] = dao.create(env, set(new AppointmentBeans(), "samplerPK", "S1", "establishmentSampleId", "E1", "patient", patient,
                    "date", day(-i, 8), "dateSample", day(-i, 9), "over", true, "section", SAMPLE, "workId", i == 4 ? YES : NO,
                    "status", i < 5 ? SYNCHRONIZED : NOT_SYNCHRONIZED, "printStatus", i == 3 ? PRINTED : NOT_PRINTABLE,
                    "analysisList", i < 5 ? list(set(new AnalysisBeans(), "analysisPK", "77")) : list(),
                    "dmdivResultList", i == 2 ? list(set(new DmdivResultBeans(), "dmdivId", 5L, "productExternalPk", "PX")) : list()));
        }

        // A new filter restricts nothing; each of the others below sets one or two criteria.
        AppointmentFilter all = new AppointmentFilter(), todo = new AppointmentFilter(), collected = new AppointmentFilter();
        AppointmentFilter printed = new AppointmentFilter(), unsent = new AppointmentFilter();
        todo.sections.addAll(List.of(TODO_SAMPLER, TODO_ESTABLISHMENT));
        collected.collected = true;
        printed.printStatus.add(PRINTED);
        unsent.sections.add(SAMPLE);
        unsent.status.add(NOT_SYNCHRONIZED);
        // The expected order a2, a1, a6 matches dateValidation at 10, 9 and 8 days back, not the
        // appointment times.
        assertEquals(ids(a2, a1, a6), ids(dao.findBySampler(env, "S1", "E1", todo)));
        assertEquals(ids(a2), ids(dao.findBySampler(env, "S1", "E1", collected)));
        assertEquals(ids(s[3]), ids(dao.findBySampler(env, "S1", "E1", printed)));
        assertEquals(ids(s[5]), ids(dao.findBySampler(env, "S1", "E1", unsent)));
        // Compared as sets: every S1 appointment at E1, plus the one with no sampler, except a5.
        assertEquals(new HashSet<>(ids(a1, a2, a6, s[1], s[2], s[3], s[4], s[5])), new HashSet<>(ids(dao.findBySampler(env, "S1", "E1", all))));
        todo.collected = false;
        // With collected false, a2 drops out, and the null establishment lets a4 from E2 in.
        assertEquals(new HashSet<>(ids(a1, a4, a6)), new HashSet<>(ids(dao.findBySampler(env, "S1", null, todo))));
        // A date narrows the result to that day: today gives a1 and a2, with a5 excluded again.
        assertEquals(ids(a1, a2), ids(dao.findBySampler(env, "S1", "E1", day(0, 15), all)));
        assertEquals(ids(s[1]), ids(dao.findBySampler(env, "S1", "E1", day(-1, 15), all)));

        // s1 is the most recently sampled of P1's appointments at E1.
        assertEquals(s[1].getId(), dao.findLast(env, "P1", "E1").getId());
        List<AppointmentBeans> history = dao.findByPatient(env, "P1");
        // s5, the one with no analysis and not synchronized, is left out of the history, though
        // countByPatient counts it.
        assertEquals(ids(s[1], s[2], s[3], s[4]), ids(history));
        assertNotNull(getField(history.get(0).getAnalysisList().iterator().next(), "analysis"));
        assertEquals(5, dao.countByPatient(env, "P1"));
        // The two latest appointments sampled for S1, newest first.
        assertEquals(ids(s[1], s[2]), ids(dao.findLast(env, "S1", 2)));
        // s5 comes first, then a1, a2, a4, a5 and a6; the synchronized s1 to s4 and a3 are absent.
        assertEquals(ids(s[5], a1, a2, a4, a5, a6), ids(dao.findNotSync(env)));
        // Appointments sampled before now, oldest first, leaving out s4, the work.
        assertEquals(ids(s[5], s[3], s[2], s[1]), ids(dao.findOlder(env, new Date())));
        assertEquals(new HashSet<>(ids(a1, a2, a4, a5, a6)), new HashSet<>(ids(dao.findTodo(env))));
        assertEquals(s[2].getId(), dao.findByDmdivResult(env, 5L, "PX").getId());
        assertEquals(a1.getId(), dao.findByFastcovidHash(env, "hash1").getId());

        // Keys run newest first, at midnight, from tomorrow back to day -5.
        Map<Date, Integer> perDay = dao.countByDate(env, "S1", "E1");
        assertEquals(List.of(day(1, 0), day(0, 0), day(-1, 0), day(-2, 0), day(-3, 0), day(-4, 0), day(-5, 0)),
                new ArrayList<>(perDay.keySet()));
        // 1 for a6 tomorrow, 3 today for a1, a2 and a5, then one per sampled appointment.
        assertEquals(List.of(1, 3, 1, 1, 1, 1, 1), new ArrayList<>(perDay.values()));
        // Without an establishment, today also counts a4 at E2.
        assertEquals(4, (int) dao.countByDate(env, "S1", null).get(day(0, 0)));

        // All eleven are deleted: six planned and five sampled.
        assertEquals(11, dao.deleteAll(env));
        assertEquals(0, dao.find(env).size());
    }

    /**
     * Creates a planned appointment with date and dateFait both set to the given date, not a work.
     * The pairs in more are applied after these defaults, so they can override them.
     */
    private AppointmentBeans todo(String samplerPK, String establishment, Date date, AppointmentBeans.Section section,
            Object... more) throws Exception {
        AppointmentBeans a = set(new AppointmentBeans(), "samplerPK", samplerPK, "establishmentSampleId", establishment,
                "date", date, "dateFait", date, "section", section, "workId", NO);
        return dao.create(env, set(a, more));
    }

    /**
     * An unsaved bean shaped as a server copy; a null dateSample or samplerPK stays null.
     */
    private static AppointmentBeans server(String serverPK, Date dateSample, Long workId, String samplerPK, Object... more)
            throws Exception {
        return set(set(new AppointmentBeans(), "serverPK", serverPK, "dateSample", dateSample, "workId", workId,
                "samplerPK", samplerPK), more);
    }

    /**
     * serverPK is passed as the assertion message, so a failure names the appointment.
     */
    private void assertState(String serverPK, AppointmentBeans.Section section, boolean over, AppointmentBeans.Status status,
            AppointmentBeans.PrintStatus printStatus) {
        AppointmentBeans a = dao.findByServerPK(env, serverPK);
        assertEquals(serverPK, List.of(section, over, status, printStatus),
                List.<Object>of(getField(a, "section"), getField(a, "over"), getField(a, "status"), a.getPrintStatus()));
    }

    private static DmdivResultBeans dmdiv(String serverPK, Long analysisId) throws Exception {
        return set(new DmdivResultBeans(), "serverPK", serverPK, "analysisId", analysisId);
    }

    private static FactBeans fact(String link) {
        EnclosureBeans enclosure = new EnclosureBeans();
        enclosure.setLink(link);
        FactBeans fact = new FactBeans();
        fact.setEnclosure(enclosure);
        return fact;
    }

    private static Collection<AppointmentPrescriptionBeans> links(PrescriptionBeans... prescriptions) throws Exception {
        Collection<AppointmentPrescriptionBeans> links = list();
        for (PrescriptionBeans p : prescriptions) {
            links.add(set(new AppointmentPrescriptionBeans(), "prescription", p));
        }
        return links;
    }

    private static Collection<AppointmentAttachmentBeans> attachments(FactBeans... facts) throws Exception {
        Collection<AppointmentAttachmentBeans> links = list();
        for (FactBeans f : facts) {
            links.add(set(new AppointmentAttachmentBeans(), "fact", f));
        }
        return links;
    }

    /** Sizes of the prescription, analysis, drug, sample, barcode, sentence, dmdiv result and attachment lists. */
    private static List<Integer> sizes(AppointmentBeans a) {
        // The order here fixes the meaning of every expected size list in this class.
        return Stream.of(a.getPrescriptionList(), a.getAnalysisList(), a.getDrugList(), a.getSampleList(), a.getBarcodeList(),
                a.getSentenceList(), a.getDmdivResultList(), a.getAttachmentList()).map(Collection::size).collect(Collectors.toList());
    }
}
