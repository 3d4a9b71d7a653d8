/*
 * Holds the client-side tuning for corpse physics and death effects as public fields with built-in
 * defaults, backed by a JSON file in the configuration directory. loadOrCreate reads that file
 * with Gson, runs upgradeSchema to reset values whose defaults changed in older format versions,
 * clamps every numeric field through sanitize, and then writes the result back through persist
 * unless reading failed. Callers then read the fields directly, and chooseEffectLifetime derives a
 * randomized per-effect lifetime from the clamped values.
 */
package com.sellerel.physicsmobsdeath.client.tuning;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sellerel.physicsmobsdeath.PhysicsMobsDeathCore;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.random.RandomGenerator;

public final class MotionTuning {
    /**
     * Written into every saved file by sanitize and compared by upgradeSchema against thresholds
     * up to 10. Raising it without adding a matching upgrade block leaves old files with their
     * stored values.
     */
    public static final int FORMAT_VERSION = 10;
    /**
     * Used for both reading and writing. Because the class has an implicit no-arg constructor,
     * Gson starts from the field initializers, so keys absent from the file keep their defaults.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * If the file omits this key it stays at FORMAT_VERSION, so upgradeSchema treats the file as
     * current and resets nothing.
     */
    public int formatVersion = FORMAT_VERSION;
    public boolean enabled = true;

    public double lifetimeSeconds = 4.0;
    public double lifetimeVarianceSeconds = 3.0;
    public double dissolveDurationSeconds = 8.0;
    public double dissolveParticlesPerSecond = 16.0;
    public double soulDurationSeconds = 7.0;
    public double soulRiseDistance = 6.5;
    public double soulOpacity = 0.52;
    public double soulParticlesPerSecond = 10.0;
    public double effectStartDelaySeconds = 5.0;
    public int maximumCorpses = 16;
    public int maximumSegmentsPerCorpse = 32;
    /**
     * Clamped by sanitize to between 1/240 and 1/20 of a second; the default is about 0.0167
     * seconds.
     */
    public double fixedTimeStepSeconds = 1.0 / 60.0;
    public int maximumSubsteps = 6;
    /**
     * A quarter of the reported processors, but at least one: 12 processors give 3, while 2
     * processors give 0, which becomes 1. sanitize later caps the value at 32.
     */
    public int cpuThreads = Math.max(1, Runtime.getRuntime().availableProcessors() / 4);

    public double gravity = -9.81;
    public double density = 0.100;
    public double staticFriction = 1.0;
    public double dynamicFriction = 1.0;
    public double restitution = 0.0;
    public double maximumDepenetrationVelocity = 1.5;
    public double maximumLinearVelocity = 32.0;
    public double maximumAngularVelocity = 12.0;
    public double contactSlopCoefficient = 0.01;
    public double stabilizationThreshold = 0.01;
    public double sleepThreshold = 0.02;
    public double dryLinearDamping = 0.0;
    public double dryAngularDamping = 0.0;
    public int solverPositionIterations = 16;
    public int solverVelocityIterations = 4;

    public double swingLimitDegrees = 90.0;
    /**
     * sanitize keeps the lower bound in [-179, 0] and the upper bound in [0, 179], so lower never
     * exceeds upper.
     */
    public double twistLowerDegrees = -90.0;
    public double twistUpperDegrees = 90.0;
    public double jointLimitStiffness = 18.0;
    public double jointLimitDamping = 5.0;
    public double headSwingLimitDegrees = 4.0;
    public double headTwistLimitDegrees = 3.0;
    public double headLimitStiffness = 120.0;
    public double headLimitDamping = 24.0;
    public double headDriveStiffness = 80.0;
    public double headDriveDamping = 18.0;

    public double inheritedVelocityMultiplier = 1.0;
    public double maximumInheritedHorizontalSpeed = 2.0;
    public double maximumInheritedUpwardSpeed = 0.60;
    public double maximumInheritedDownwardSpeed = 3.0;
    public double maximumInitialAngularVelocity = 0.75;

    public int terrainCellSize = 4;
    public int terrainRadiusCells = 2;
    public double maximumSimulationDistance = 96.0;
    public int terrainRetentionTicks = 80;

    public boolean enableWaterResponse = true;
    public double waterLinearDamping = 2.355;
    public double waterAngularDamping = 2.355;
    public double waterSinkAcceleration = 1.25;

    public boolean debugLogging = false;

    /**
     * A missing file or one holding only JSON null leaves the defaults in place, and readable
     * stays true, so those defaults are written out. On the first run this creates the file.
     */
    public static MotionTuning loadOrCreate(Path configurationDirectory) {
        Path file = configurationDirectory.resolve("physics-mobs-death.json");
        MotionTuning config = new MotionTuning();
        boolean readable = true;
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                MotionTuning loaded = GSON.fromJson(reader, MotionTuning.class);
                if (loaded != null) {
                    loaded.upgradeSchema();
                    config = loaded;
                }
            } catch (Exception exception) {
                PhysicsMobsDeathCore.LOGGER.error("Unable to read {}. Defaults will be used and the file is left as it is.", file, exception);
                readable = false;
            }
        }
        // This runs before persist so the file on disk always holds clamped values and the current
        // format version. A file that could not be read keeps the user's text for them to mend.
        config.sanitize();
        // Skipped after a read failure so the unreadable text is not overwritten with defaults.
        if (readable) {
            config.persist(file);
        }
        return config;
    }

    /**
     * Writes to a sibling temporary file and then moves it over the target, so the target is
     * replaced in one step rather than being truncated and then written. I/O errors are logged and
     * not rethrown, and the returned configuration stays usable in memory.
     */
    private void persist(Path file) {
        try {
            // The parent is never null here because loadOrCreate resolves the file from a
            // directory.
            Files.createDirectories(file.getParent());
            // For example, physics-mobs-death.json is first written as physics-mobs-death.json.tmp
            // in the same directory.
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
            try {
                // If the filesystem cannot move atomically, the catch block falls back to a plain
                // replacing move.
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            PhysicsMobsDeathCore.LOGGER.error("Unable to save {}", file, exception);
        }
    }

    /**
     * Public, so it can be called again after fields are changed in code. It leaves the boolean
     * fields untouched and stamps the current format version, so a saved file is never upgraded
     * twice.
     */
    public void sanitize() {
        formatVersion = FORMAT_VERSION;
        lifetimeSeconds = normalizeTuningValue(lifetimeSeconds, 0.5, 100.0);
        lifetimeVarianceSeconds = normalizeTuningValue(lifetimeVarianceSeconds, 0.0, 30.0);
        dissolveDurationSeconds = normalizeTuningValue(dissolveDurationSeconds, 0.25, 10.0);
        dissolveParticlesPerSecond = normalizeTuningValue(dissolveParticlesPerSecond, 0.0, 200.0);
        soulDurationSeconds = normalizeTuningValue(soulDurationSeconds, 0.5, 20.0);
        soulRiseDistance = normalizeTuningValue(soulRiseDistance, 0.0, 32.0);
        soulOpacity = normalizeTuningValue(soulOpacity, 0.05, 1.0);
        soulParticlesPerSecond = normalizeTuningValue(soulParticlesPerSecond, 0.0, 100.0);
        effectStartDelaySeconds = normalizeTuningValue(effectStartDelaySeconds, 0.0, 30.0);
        maximumCorpses = normalizeTuningValue(maximumCorpses, 1, 256);
        maximumSegmentsPerCorpse = normalizeTuningValue(maximumSegmentsPerCorpse, 4, 64);
        // The bounds correspond to 240 steps per second at the finest and 20 at the coarsest.
        fixedTimeStepSeconds = normalizeTuningValue(fixedTimeStepSeconds, 1.0 / 240.0, 1.0 / 20.0);
        maximumSubsteps = normalizeTuningValue(maximumSubsteps, 1, 12);
        cpuThreads = normalizeTuningValue(cpuThreads, 1, 32);
        // Gravity may take either sign within ±100. A non-finite value becomes -100 because the
        // helper falls back to the minimum.
        gravity = normalizeTuningValue(gravity, -100.0, 100.0);
        density = normalizeTuningValue(density, 0.001, 100.0);
        staticFriction = normalizeTuningValue(staticFriction, 0.0, 10.0);
        dynamicFriction = normalizeTuningValue(dynamicFriction, 0.0, 10.0);
        restitution = normalizeTuningValue(restitution, 0.0, 1.0);
        maximumDepenetrationVelocity = normalizeTuningValue(maximumDepenetrationVelocity, 0.1, 100.0);
        maximumLinearVelocity = normalizeTuningValue(maximumLinearVelocity, 1.0, 100.0);
        maximumAngularVelocity = normalizeTuningValue(maximumAngularVelocity, 1.0, 100.0);
        contactSlopCoefficient = normalizeTuningValue(contactSlopCoefficient, 0.0, 1.0);
        stabilizationThreshold = normalizeTuningValue(stabilizationThreshold, 0.0, 10.0);
        sleepThreshold = normalizeTuningValue(sleepThreshold, 0.0, 10.0);
        dryLinearDamping = normalizeTuningValue(dryLinearDamping, 0.0, 20.0);
        dryAngularDamping = normalizeTuningValue(dryAngularDamping, 0.0, 20.0);
        solverPositionIterations = normalizeTuningValue(solverPositionIterations, 1, 64);
        solverVelocityIterations = normalizeTuningValue(solverVelocityIterations, 1, 64);
        swingLimitDegrees = normalizeTuningValue(swingLimitDegrees, 1.0, 179.0);
        twistLowerDegrees = normalizeTuningValue(twistLowerDegrees, -179.0, 0.0);
        twistUpperDegrees = normalizeTuningValue(twistUpperDegrees, 0.0, 179.0);
        jointLimitStiffness = normalizeTuningValue(jointLimitStiffness, 0.0, 1000.0);
        jointLimitDamping = normalizeTuningValue(jointLimitDamping, 0.0, 1000.0);
        headSwingLimitDegrees = normalizeTuningValue(headSwingLimitDegrees, 0.5, 30.0);
        headTwistLimitDegrees = normalizeTuningValue(headTwistLimitDegrees, 0.0, 45.0);
        headLimitStiffness = normalizeTuningValue(headLimitStiffness, 0.0, 1000.0);
        headLimitDamping = normalizeTuningValue(headLimitDamping, 0.0, 1000.0);
        headDriveStiffness = normalizeTuningValue(headDriveStiffness, 0.0, 1000.0);
        headDriveDamping = normalizeTuningValue(headDriveDamping, 0.0, 1000.0);
        inheritedVelocityMultiplier = normalizeTuningValue(inheritedVelocityMultiplier, 0.0, 100.0);
        maximumInheritedHorizontalSpeed = normalizeTuningValue(maximumInheritedHorizontalSpeed, 0.0, 20.0);
        maximumInheritedUpwardSpeed = normalizeTuningValue(maximumInheritedUpwardSpeed, 0.0, 10.0);
        maximumInheritedDownwardSpeed = normalizeTuningValue(maximumInheritedDownwardSpeed, 0.0, 20.0);
        maximumInitialAngularVelocity = normalizeTuningValue(maximumInitialAngularVelocity, 0.0, 50.0);
        terrainCellSize = normalizeTuningValue(terrainCellSize, 2, 8);
        terrainRadiusCells = normalizeTuningValue(terrainRadiusCells, 1, 4);
        maximumSimulationDistance = normalizeTuningValue(maximumSimulationDistance, 16.0, 512.0);
        terrainRetentionTicks = normalizeTuningValue(terrainRetentionTicks, 20, 1200);
        waterLinearDamping = normalizeTuningValue(waterLinearDamping, 0.0, 20.0);
        waterAngularDamping = normalizeTuningValue(waterAngularDamping, 0.0, 20.0);
        waterSinkAcceleration = normalizeTuningValue(waterSinkAcceleration, 0.0, 20.0);
    }

    /**
     * Adds a uniform fraction of the variance to the base lifetime, then raises the result to at
     * least the dissolve duration. With the defaults, 4 + r × 3 lies in [4, 7), which is always
     * below 8, so the result is 8. With a base lifetime of 10 it would fall in [10, 13). This
     * relies on sanitize having run, which keeps the variance non-negative.
     */
    public double chooseEffectLifetime(RandomGenerator random) {
        return Math.max(dissolveDurationSeconds, lifetimeSeconds + random.nextDouble() * lifetimeVarianceSeconds);
    }

    // Resets values whose defaults changed since the stored format version.
    private void upgradeSchema() {
        // The blocks are cumulative and run in ascending order, so a later block overwrites an
        // earlier one. In a version-1 file, dissolveDurationSeconds becomes 1.6, then 8.0.
        // maximumInitialAngularVelocity becomes 1.1, then 0.75. headSwingLimitDegrees becomes 12,
        // then 4. Fields outside the blocks keep the user's values, and everything is clamped
        // afterwards by sanitize.
        if (formatVersion < 2) {
            inheritedVelocityMultiplier = 1.0;
            maximumInheritedHorizontalSpeed = 2.0;
            maximumInheritedUpwardSpeed = 0.60;
            maximumInheritedDownwardSpeed = 3.0;
            maximumInitialAngularVelocity = 1.1;
        }
        if (formatVersion < 3) {
            dissolveDurationSeconds = 1.6;
            dissolveParticlesPerSecond = 28.0;
        }
        if (formatVersion < 4) {
            dissolveDurationSeconds = 8.0;
            dissolveParticlesPerSecond = 16.0;
            soulDurationSeconds = 7.0;
            soulRiseDistance = 6.5;
            soulOpacity = 0.52;
            soulParticlesPerSecond = 10.0;
        }
        if (formatVersion < 6) {
            effectStartDelaySeconds = 5.0;
        }
        if (formatVersion < 7) {
            dissolveDurationSeconds = 8.0;
            dissolveParticlesPerSecond = 16.0;
            soulDurationSeconds = 7.0;
            soulRiseDistance = 6.5;
            soulOpacity = 0.52;
            soulParticlesPerSecond = 10.0;
            maximumCorpses = 16;
            maximumSegmentsPerCorpse = 32;
        }
        if (formatVersion < 8) {
            headSwingLimitDegrees = 12.0;
            headTwistLimitDegrees = 8.0;
            headLimitStiffness = 40.0;
            headLimitDamping = 8.0;
            waterSinkAcceleration = 1.25;
        }
        if (formatVersion < 9) {
            fixedTimeStepSeconds = 1.0 / 60.0;
            maximumSubsteps = 6;
            maximumDepenetrationVelocity = 1.5;
            maximumLinearVelocity = 32.0;
            maximumAngularVelocity = 12.0;
            contactSlopCoefficient = 0.01;
            stabilizationThreshold = 0.01;
            sleepThreshold = 0.02;
            solverPositionIterations = 16;
            solverVelocityIterations = 4;
            jointLimitStiffness = 18.0;
            jointLimitDamping = 5.0;
            maximumInitialAngularVelocity = 0.75;
        }
        // Only files stamped 9 or lower reach this block, so it resets all six head fields,
        // including the two drive fields.
        if (formatVersion < 10) {
            headSwingLimitDegrees = 4.0;
            headTwistLimitDegrees = 3.0;
            headLimitStiffness = 120.0;
            headLimitDamping = 24.0;
            headDriveStiffness = 80.0;
            headDriveDamping = 18.0;
        }
    }

    /**
     * The finiteness check is needed because Math.min and Math.max would pass NaN straight
     * through. NaN and both infinities map to the minimum. For example, 250 with bounds 0 to 200
     * gives 200, and -3 gives 0.
     */
    private static double normalizeTuningValue(double value, double minimum, double maximum) {
        if (!Double.isFinite(value)) {
            return minimum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Integers cannot be non-finite, so only clamping is needed. For example, maximumCorpses of 0
     * becomes 1, and 500 becomes 256.
     */
    private static int normalizeTuningValue(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
