// Replaces physx-jni's PxScene with an ode4j world (gravity from the descriptor), a hash space and
// a contact joint group. simulate(dt) prepares the bodies and joints, collides the space, runs one
// world quickStep of dt and empties the contacts; fetchResults(true) then just returns true.
// Contacts: up to MAX_CONTACTS points per pair, friction = mean of the two materials' dynamic
// friction (ode4j's friction pyramid, so it scales with the normal force), restitution = their mean.
// World knobs from the dynamic actors: quickStep iterations = the highest position + velocity
// iteration count, contact max correcting velocity = the lowest max depenetration velocity,
// contact surface layer = the lowest contact slop.
package physx.physics;

import java.util.ArrayList;
import java.util.List;

import org.ode4j.ode.DBody;
import org.ode4j.ode.DContact;
import org.ode4j.ode.DContactBuffer;
import org.ode4j.ode.DContactGeomBuffer;
import org.ode4j.ode.DGeom;
import org.ode4j.ode.DJointGroup;
import org.ode4j.ode.DSpace;
import org.ode4j.ode.DWorld;
import org.ode4j.ode.OdeConstants;
import org.ode4j.ode.OdeHelper;

public class PxScene {
    /** Geom category bits: the space never pairs two static geoms. */
    static final long STATIC_GEOMS = 1;
    static final long DYNAMIC_GEOMS = 2;
    private static final int MAX_CONTACTS = 8;
    /** Contacts slower than this (m/s) do not bounce. */
    private static final double BOUNCE_THRESHOLD = 0.2;

    private final DWorld world;
    private final DSpace space;
    private final DJointGroup contactGroup;
    private final DContactBuffer contacts = new DContactBuffer(MAX_CONTACTS);
    private final DContactGeomBuffer contactGeoms = contacts.getGeomBuffer();
    private final DGeom.DNearCallback nearCallback = this::collidePair;
    private final List<PxRigidActor> actors = new ArrayList<>();
    private boolean released;

    PxScene(PxSceneDesc descriptor) {
        world = OdeHelper.createWorld();
        world.setGravity(descriptor.gravityX, descriptor.gravityY, descriptor.gravityZ);
        space = OdeHelper.createHashSpace();
        contactGroup = OdeHelper.createJointGroup();
    }

    public void addActor(PxRigidActor actor) {
        if (released || actor.scene != null) {
            return;
        }
        actor.scene = this;
        actors.add(actor);
        actor.createOdeObjects(world, space);
    }

    public void removeActor(PxRigidActor actor) {
        if (actor.scene != this) {
            return;
        }
        actors.remove(actor);
        actor.destroyOdeObjects();
        actor.scene = null;
    }

    /** One collision pass and one quickStep of elapsedTime; a step of 0 (or less) does nothing. */
    public void simulate(float elapsedTime) {
        // The whole step runs here before simulate returns, so poses and velocities change at
        // once. In PhysX, simulate only starts the step and fetchResults waits for it.
        if (released || !(elapsedTime > 0f)) {
            return;
        }
        int iterations = 0;
        double maxCorrectingVelocity = Double.POSITIVE_INFINITY;
        double surfaceLayer = Double.POSITIVE_INFINITY;
        for (PxRigidActor actor : actors) {
            if (actor instanceof PxRigidDynamic dynamic) {
                dynamic.beforeStep(elapsedTime);
                iterations = Math.max(iterations, dynamic.positionIterations + dynamic.velocityIterations);
                maxCorrectingVelocity = Math.min(maxCorrectingVelocity, dynamic.maxDepenetrationVelocity);
                surfaceLayer = Math.min(surfaceLayer, dynamic.contactSlop);
            }
        }
        for (PxRigidActor actor : actors) {
            for (SceneJoint joint : actor.joints) {
                // Each joint is prepared once, from its first actor, when both actors are here.
                if (joint.actor0 == actor && joint.actor1.scene == this) {
                    joint.beforeStep(elapsedTime);
                }
            }
        }
        if (iterations > 0) {
            world.setQuickStepNumIterations(iterations);
            world.setContactMaxCorrectingVel(maxCorrectingVelocity);
            world.setContactSurfaceLayer(surfaceLayer);
        }
        space.collide(null, nearCallback);
        world.quickStep(elapsedTime);
        contactGroup.empty();
    }

    public boolean fetchResults(boolean block) {
        // block is ignored. Because simulate has already finished the step, this returns true even
        // for false, where PhysX may return false while the step still runs.
        return true;
    }

    /** Removes every actor (freeing its ode4j objects), then frees the contact group, space and world. */
    public void release() {
        if (released) {
            return;
        }
        for (PxRigidActor actor : List.copyOf(actors)) {
            removeActor(actor);
        }
        contactGroup.destroy();
        space.destroy();
        world.destroy();
        released = true;
    }

    private void collidePair(Object data, DGeom geom1, DGeom geom2) {
        DBody body1 = geom1.getBody();
        DBody body2 = geom2.getBody();
        if (body1 == null && body2 == null) {
            return;
        }
        PxShape shape1 = (PxShape) geom1.getData();
        PxShape shape2 = (PxShape) geom2.getData();
        PxFilterData filter1 = shape1.filterData;
        PxFilterData filter2 = shape2.filterData;
        if ((filter1.word0 & filter2.word1) == 0 || (filter2.word0 & filter1.word1) == 0) {
            return;
        }
        if (body1 != null && body2 != null
                && SceneJoint.excludesContact((PxRigidDynamic) body1.getData(), (PxRigidDynamic) body2.getData())) {
            return;
        }
        int count = OdeHelper.collide(geom1, geom2, MAX_CONTACTS, contactGeoms);
        if (count == 0) {
            return;
        }
        double friction = 0.5 * (shape1.material.dynamicFriction + shape2.material.dynamicFriction);
        double restitution = 0.5 * (shape1.material.restitution + shape2.material.restitution);
        for (int i = 0; i < count; i++) {
            DContact contact = contacts.get(i);
            contact.surface.mode = OdeConstants.dContactApprox1
                    | (restitution > 0.0 ? OdeConstants.dContactBounce : 0);
            contact.surface.mu = friction;
            contact.surface.bounce = restitution;
            contact.surface.bounce_vel = BOUNCE_THRESHOLD;
            OdeHelper.createContactJoint(world, contactGroup, contact).attach(body1, body2);
        }
    }
}
