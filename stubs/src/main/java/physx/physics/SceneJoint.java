// Not a physx-jni class: the scene-side part of a joint in this replacement, which PxD6Joint
// extends. It records the two dynamic actors a joint links, lets the scene prepare the joint's
// ode4j joints before each step, has them freed when either actor leaves its scene, and keeps the
// eCOLLISION_ENABLED flag the scene's contact filter reads (off until set).
package physx.physics;

import org.ode4j.ode.DBody;

public abstract class SceneJoint {
    protected final PxRigidDynamic actor0;
    protected final PxRigidDynamic actor1;
    protected boolean collisionEnabled;

    protected SceneJoint(PxRigidDynamic actor0, PxRigidDynamic actor1) {
        this.actor0 = actor0;
        this.actor1 = actor1;
        actor0.joints.add(this);
        actor1.joints.add(this);
    }

    /** Called by the scene before each step while both actors have bodies in it. */
    protected abstract void beforeStep(float dt);

    /** Frees the joint's ode4j joints; beforeStep makes them again when needed. */
    protected abstract void destroyOdeJoints();

    /** Unlinks the joint from its actors and frees its ode4j joints. */
    protected void detach() {
        actor0.joints.remove(this);
        actor1.joints.remove(this);
        destroyOdeJoints();
    }

    /** The actor's ode4j body, or null while it is in no scene. */
    protected static DBody bodyOf(PxRigidDynamic actor) {
        return actor.body;
    }

    /** True when a joint between the two actors has collision between them switched off. */
    static boolean excludesContact(PxRigidDynamic a, PxRigidDynamic b) {
        for (SceneJoint joint : a.joints) {
            boolean links = (joint.actor0 == a && joint.actor1 == b) || (joint.actor0 == b && joint.actor1 == a);
            if (links && !joint.collisionEnabled) {
                return true;
            }
        }
        return false;
    }
}
