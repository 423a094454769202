/*
 * Checks that ManualTallyDataServiceImpl reads each tally entry's dimensions as a map from entry
 * id to a map of name to member id, by comparing the maps' toString output. seed builds every
 * record once for the whole class, before any test runs, so the tests share that store and only
 * read from it.
 */
package kd.fi.fr.mservice;

import static kd.fi.fr.example.ServicesExample.bill;
import static kd.fi.fr.example.ServicesExample.dimension;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fr.example.ServicesExample;

class ManualTallyDataServiceImplTest {
    private final ManualTallyDataServiceImpl service = new ManualTallyDataServiceImpl();

    /**
     * Beside the example's entry 31: entry 36, whose members have masterid 0, no masterid, or are
     * not found, and entry 37 without dimensions.
     */
    @BeforeAll
    static void seed() {
        ServicesExample.seed();
        DynamicObject zeroMaster = bill("bd_customer", 42L, "C-002");
        zeroMaster.set("masterid", 0L);
        DynamicObject noMaster = bill("bd_customer", 43L, "C-003");
        DynamicObject tally = bill("fr_manualtallybill", 3002L, "MT-002");
        DynamicObject entry = tally.getDynamicObjectCollection("tallyentryentity").addNew();
        entry.set("id", 36L);
        dimension(entry, "", 61L, "1", "zero", 42L, null);
        dimension(entry, "", 62L, "1", "absent", 43L, null);
        dimension(entry, "", 63L, "1", "lost", 99L, null);
        dimension(entry, "", 64L, "2", "lostassistant", 98L, null);
        tally.getDynamicObjectCollection("tallyentryentity").addNew().set("id", 37L);
        // Saving stores copies, so every change to these objects has to be made before this call
        // to reach the store.
        SaveServiceHelper.save(new DynamicObject[] {zeroMaster, noMaster, tally});
    }

    @Test
    void dimensionsAreReadByEntry() {
        assertEquals("{31={customer=40, region=50}}",
            service.getEntryAsstact(Collections.singleton(31L)).toString());
    }

    @Test
    void mainDimensionsAreReadByEntry() {
        assertEquals("{31={memo=main text}}", service.getEntryMainAsstact(Collections.singleton(31L)).toString());
    }

    @Test
    void membersWithoutMasterKeepTheirIdAndMissingOnesAreLeftOut() {
        // Member 42 (masterid 0) and member 43 (no masterid) come back with their own ids. Members
        // 99 and 98 were never saved, so they are left out. Entry 37, which has no dimensions,
        // gets no key.
        assertEquals("{36={zero=42, absent=43}}",
            service.getEntryAsstact(new HashSet<>(Arrays.asList(36L, 37L))).toString());
        // An entry id that is not in the store gives an empty map rather than an error.
        assertTrue(service.getEntryAsstact(Collections.singleton(999L)).isEmpty());
    }
}
