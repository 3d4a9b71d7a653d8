/*
 * Tests MotionTuning.loadOrCreate against a settings file written into a temporary directory. The
 * tests cover clamping of bad values, format upgrades and the fallback for JSON that cannot be
 * read. Each test writes the file and loads it, and some read the file back to see what was saved.
 */
package com.sellerel.physicsmobsdeath.client.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MotionTuningTest {
    @TempDir
    Path directory;

    private MotionTuning load(String json) throws Exception {
        Files.writeString(directory.resolve("physics-mobs-death.json"), json);
        return MotionTuning.loadOrCreate(directory);
    }

    private JsonObject stored() throws Exception {
        return JsonParser.parseString(Files.readString(directory.resolve("physics-mobs-death.json"))).getAsJsonObject();
    }

    @Test
    void outOfRangeAndNonFiniteValuesAreClampedAndStored() throws Exception {
        // NaN and Infinity are not standard JSON, so the loader has to accept them; each bad value
        // is replaced by a finite one inside its range.
        MotionTuning tuning = load("{\"formatVersion\": 10, \"maximumCorpses\": 0, \"gravity\": -500,"
                + " \"twistLowerDegrees\": 30, \"soulOpacity\": NaN, \"lifetimeSeconds\": Infinity}");

        assertEquals(1, tuning.maximumCorpses);
        assertEquals(-100.0, tuning.gravity);
        // A twist lower limit of 30 is brought down to 0.
        assertEquals(0.0, tuning.twistLowerDegrees);
        assertEquals(0.05, tuning.soulOpacity);
        assertEquals(0.5, tuning.lifetimeSeconds);
        // The corrected values are also written back to the file.
        assertEquals(1, stored().get("maximumCorpses").getAsInt());
        assertEquals(0.05, stored().get("soulOpacity").getAsDouble());
    }

    @Test
    void olderFormatsRunOnlyTheUpgradesNewerThanThemselves() throws Exception {
        MotionTuning tuning = load("{\"formatVersion\": 7, \"headSwingLimitDegrees\": 20,"
                + " \"maximumCorpses\": 3, \"effectStartDelaySeconds\": 9}");

        // The version 10 block resets the head limits; the blocks for 7 and 6 do not run.
        assertEquals(4.0, tuning.headSwingLimitDegrees);
        // Values that no upgrade touches are kept, and the saved file is marked with the current
        // format.
        assertEquals(3, tuning.maximumCorpses);
        assertEquals(9.0, tuning.effectStartDelaySeconds);
        assertEquals(MotionTuning.FORMAT_VERSION, stored().get("formatVersion").getAsInt());
    }

    @Test
    void aCorruptFileFallsBackToDefaultsAndIsKept() throws Exception {
        MotionTuning tuning = load("{ \"maximumCorpses\": 2,, }");

        // JSON that cannot be parsed gives the defaults, with enabled true and 16 corpses, and the
        // file is left exactly as written.
        assertTrue(tuning.enabled);
        assertEquals(16, tuning.maximumCorpses);
        assertEquals("{ \"maximumCorpses\": 2,, }", Files.readString(directory.resolve("physics-mobs-death.json")));
    }
}
