// Part of the stand-in host, in place of the game's main class: starts the stand-in client with
// the mods on the class path and plays the sample scene, printing once a second what was drawn,
// whether each mob's own body was submitted, and the particles added.
package net.minecraft.client.main;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.LivingEntity;

public final class Main {
    private static final int FRAMES_PER_SECOND = 60;

    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        int mobCount = 1;
        double seconds = 15.0;
        boolean water = false;
        boolean breakFloor = false;
        for (int index = 0; index < args.length; index++) {
            switch (args[index]) {
                case "--mobs" -> mobCount = Integer.parseInt(args[++index]);
                case "--seconds" -> seconds = Double.parseDouble(args[++index]);
                case "--water" -> water = true;
                case "--break-floor" -> breakFloor = true;
                // Unknown options throw here, unlike the game's main class, which lets jopt-simple
                // accept unrecognised arguments and only reports them as ignored.
                default -> throw new IllegalArgumentException("Unknown option " + args[index]);
            }
        }

        Minecraft minecraft = new Minecraft(Path.of("run"));
        SampleScene scene = SampleScene.create(minecraft, mobCount, water);
        List<LivingEntity> mobs = List.copyOf(scene.mobs());
        scene.killAll();
        System.out.printf(Locale.ROOT, "%d mob(s) killed over %s%n", mobCount, water ? "a water pool" : "a stone floor");

        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        Map<ParticleOptions, Integer> reported = new LinkedHashMap<>();
        int frames = (int) Math.round(seconds * FRAMES_PER_SECOND);
        long start = System.nanoTime();
        for (int frame = 1; frame <= frames; frame++) {
            minecraft.runFrame(1.0 / FRAMES_PER_SECOND);
            Map<RenderType, MultiBufferSource.Tally> drawn = buffers.takeDrawn();
            if (breakFloor && frame == 2 * FRAMES_PER_SECOND) {
                scene.breakFloorAround(mobs.getFirst().position(), 2);
                System.out.println("Floor removed under the first mob");
            }
            if (frame % FRAMES_PER_SECOND == 0) {
                report(frame / (double) FRAMES_PER_SECOND, minecraft, mobs, drawn, scene, reported);
            }
            long due = start + frame * 1_000_000_000L / FRAMES_PER_SECOND;
            long wait = due - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        }
        minecraft.stop();
        System.out.println("Client stopped");
    }

    private static void report(double time, Minecraft minecraft, List<LivingEntity> mobs,
                               Map<RenderType, MultiBufferSource.Tally> drawn, SampleScene scene,
                               Map<ParticleOptions, Integer> reported) {
        double cameraY = minecraft.gameRenderer.getMainCamera().position().y;
        StringJoiner line = new StringJoiner(" | ", String.format(Locale.ROOT, "t=%4.1fs | ", time), "");
        if (drawn.isEmpty()) {
            line.add("nothing drawn");
        }
        drawn.forEach((renderType, tally) -> line.add(String.format(Locale.ROOT, "%s: %d quads, y %.2f..%.2f",
            renderType, tally.quads(), tally.minY() + cameraY, tally.maxY() + cameraY)));
        StringJoiner bodies = new StringJoiner(" ", "bodies:", "");
        for (int index = 0; index < mobs.size(); index++) {
            Boolean submitted = minecraft.levelRenderer.bodiesSubmitted().get(mobs.get(index));
            bodies.add("mob" + (index + 1) + "=" + (submitted == null ? "removed" : submitted ? "drawn" : "hidden"));
        }
        line.add(bodies.toString());
        StringJoiner particles = new StringJoiner(" ", "particles:", "");
        scene.level().particleCounts().forEach((type, count) -> {
            int added = count - reported.getOrDefault(type, 0);
            reported.put(type, count);
            particles.add(type + "+" + added);
        });
        line.add(particles.toString());
        System.out.println(line);
    }
}
