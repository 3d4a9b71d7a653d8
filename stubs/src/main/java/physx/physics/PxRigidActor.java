// Replaces physx-jni's PxRigidActor: what static and dynamic actors share. The pose and the shapes
// are kept in Java; the ode4j objects (one DBox geom per simulating shape, and for a dynamic actor
// a DBody) exist only while the actor is in a scene: made by PxScene.addActor, freed by removeActor.
package physx.physics;

import java.util.ArrayList;
import java.util.List;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.ode4j.math.DQuaternion;
import org.ode4j.ode.DBox;
import org.ode4j.ode.DGeom;
import org.ode4j.ode.DSpace;
import org.ode4j.ode.DWorld;
import org.ode4j.ode.OdeHelper;

import physx.common.PxQuat;
import physx.common.PxTransform;

public abstract class PxRigidActor {
    final List<PxShape> shapes = new ArrayList<>();
    final List<DGeom> geoms = new ArrayList<>();
    final List<SceneJoint> joints = new ArrayList<>();
    PxTransform pose;
    PxScene scene;

    PxRigidActor(PxTransform pose) {
        this.pose = new PxTransform(pose.getP(), pose.getQ());
    }

    /**
     * The shape gets an ode4j geom only when the actor next enters a scene. A shape attached while
     * the actor is in a scene does not collide until the actor is removed and added again, whereas
     * PhysX makes it take part at once.
     */
    public void attachShape(PxShape shape) {
        shapes.add(shape);
    }

    public PxTransform getGlobalPose() {
        return pose;
    }

    /** Takes the actor out of its scene first, if it is in one. */
    public void release() {
        if (scene != null) {
            scene.removeActor(this);
        }
        shapes.clear();
    }

    /** Makes the actor's ode4j objects in the scene's world and space. */
    abstract void createOdeObjects(DWorld world, DSpace space);

    /** Frees the actor's ode4j objects, keeping their last state in Java. */
    abstract void destroyOdeObjects();

    /** A box geom for the shape, in the space, tagged with the shape for the contact filter. */
    DBox createBoxGeom(PxShape shape, DSpace space, long category, long collideWith) {
        float[] half = shape.boxHalfExtents;
        DBox box = OdeHelper.createBox(space, 2.0 * half[0], 2.0 * half[1], 2.0 * half[2]);
        box.setData(shape);
        box.setCategoryBits(category);
        box.setCollideBits(collideWith);
        geoms.add(box);
        return box;
    }

    void destroyGeoms() {
        for (DGeom geom : geoms) {
            geom.destroy();
        }
        geoms.clear();
    }

    /** Centre of the shape's box in the actor frame: local pose applied to the box centre. */
    static Vector3d boxCenterInActor(PxShape shape) {
        PxTransform local = shape.localPose;
        Vector3d center = new Vector3d(shape.boxCenter[0], shape.boxCenter[1], shape.boxCenter[2]);
        return toJoml(local.getQ()).transform(center)
                .add(local.getP().getX(), local.getP().getY(), local.getP().getZ());
    }

    /** PhysX order (x, y, z, w) to JOML, which uses the same order. */
    static Quaterniond toJoml(PxQuat q) {
        return new Quaterniond(q.getX(), q.getY(), q.getZ(), q.getW()).normalize();
    }

    /** JOML (x, y, z, w) to ode4j, whose DQuaternion is ordered (w, x, y, z). */
    static DQuaternion toOde(Quaterniond q) {
        return new DQuaternion(q.w, q.x, q.y, q.z);
    }
}
