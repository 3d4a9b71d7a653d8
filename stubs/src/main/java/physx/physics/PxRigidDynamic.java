// Replaces physx-jni's PxRigidDynamic. In a scene the actor is an ode4j DBody with one DBox geom per
// simulating shape (offset by the shape's local pose); out of a scene its pose, velocities and mass
// stay in Java. Simplification: ode4j needs the centre of mass at the body origin, so the mass from
// updateMassAndInertia is kept centred on the actor origin (inertia taken about that origin).
// Damping (v *= 1 / (1 + dt * c)) and the velocity caps are applied by the scene before each step;
// solver iterations, depenetration velocity and contact slop set the world's quickStep iterations,
// contact max correcting velocity and contact surface layer; name, CCD flag, stabilisation and
// sleep thresholds are only stored (bodies never sleep here).
package physx.physics;

import org.joml.Vector3d;
import org.ode4j.math.DMatrix3;
import org.ode4j.math.DQuaternionC;
import org.ode4j.math.DVector3;
import org.ode4j.math.DVector3C;
import org.ode4j.ode.DBox;
import org.ode4j.ode.DBody;
import org.ode4j.ode.DMass;
import org.ode4j.ode.DRotation;
import org.ode4j.ode.DSpace;
import org.ode4j.ode.DWorld;
import org.ode4j.ode.OdeHelper;

import physx.common.PxQuat;
import physx.common.PxTransform;
import physx.common.PxVec3;

public class PxRigidDynamic extends PxRigidActor {
    private DMass mass = OdeHelper.createMass();
    private final Vector3d linearVelocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();
    /**
     * Starts at 0. PhysX also defaults linear damping to 0.
     */
    private float linearDamping;
    /**
     * Starts at 0, where PhysX gives a rigid dynamic an angular damping of 0.05 by default.
     */
    private float angularDamping;
    private float maxLinearVelocity = Float.MAX_VALUE;
    /**
     * Unbounded until set here, unlike PhysX, whose rigid dynamics have a finite default maximum
     * angular velocity.
     */
    private float maxAngularVelocity = Float.MAX_VALUE;
    float maxDepenetrationVelocity = Float.MAX_VALUE;
    float contactSlop;
    int positionIterations = 4;
    int velocityIterations = 1;
    private String name;
    private boolean ccd;
    private float stabilizationThreshold;
    private float sleepThreshold;
    DBody body;

    PxRigidDynamic(PxTransform pose) {
        super(pose);
        // Until updateMassAndInertia runs: 1 kg with unit inertia.
        mass.setMass(1.0);
        mass.setI(new DMatrix3(1, 0, 0, 0, 1, 0, 0, 0, 1));
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLinearDamping(float damping) {
        linearDamping = damping;
    }

    public void setAngularDamping(float damping) {
        angularDamping = damping;
    }

    public void setMaxDepenetrationVelocity(float velocity) {
        maxDepenetrationVelocity = velocity;
    }

    public void setMaxLinearVelocity(float velocity) {
        maxLinearVelocity = velocity;
    }

    public void setMaxAngularVelocity(float velocity) {
        maxAngularVelocity = velocity;
    }

    public void setContactSlopCoefficient(float slop) {
        contactSlop = slop;
    }

    public void setSolverIterationCounts(int minPositionIterations, int minVelocityIterations) {
        positionIterations = minPositionIterations;
        velocityIterations = minVelocityIterations;
    }

    public void setRigidBodyFlag(PxRigidBodyFlagEnum flag, boolean value) {
        if (flag == PxRigidBodyFlagEnum.eENABLE_CCD) {
            ccd = value;
        }
    }

    public void setStabilizationThreshold(float threshold) {
        stabilizationThreshold = threshold;
    }

    public void setSleepThreshold(float threshold) {
        sleepThreshold = threshold;
    }

    @Override
    public PxTransform getGlobalPose() {
        if (body == null) {
            return pose;
        }
        DVector3C p = body.getPosition();
        DQuaternionC q = body.getQuaternion();
        // ode4j's quaternion is (w, x, y, z); PhysX's is (x, y, z, w).
        return new PxTransform(new PxVec3((float) p.get0(), (float) p.get1(), (float) p.get2()),
                new PxQuat((float) q.get1(), (float) q.get2(), (float) q.get3(), (float) q.get0()));
    }

    /** Bodies never sleep here, so autowake has nothing to do. */
    public void setGlobalPose(PxTransform pose, boolean autowake) {
        this.pose = new PxTransform(pose.getP(), pose.getQ());
        if (body != null) {
            body.setPosition(pose.getP().getX(), pose.getP().getY(), pose.getP().getZ());
            body.setQuaternion(toOde(toJoml(pose.getQ())));
        }
    }

    public void setLinearVelocity(PxVec3 velocity, boolean autowake) {
        linearVelocity.set(velocity.getX(), velocity.getY(), velocity.getZ());
        if (body != null) {
            body.setLinearVel(linearVelocity.x, linearVelocity.y, linearVelocity.z);
        }
    }

    public void setAngularVelocity(PxVec3 velocity, boolean autowake) {
        angularVelocity.set(velocity.getX(), velocity.getY(), velocity.getZ());
        if (body != null) {
            body.setAngularVel(angularVelocity.x, angularVelocity.y, angularVelocity.z);
        }
    }

    /**
     * eACCELERATION: adds mass x acceleration to the body's force for the next step (ode4j clears
     * forces after each step). Ignored while the actor is in no scene, as PhysX does.
     */
    public void addForce(PxVec3 acceleration, PxForceModeEnum mode, boolean autowake) {
        if (body != null) {
            double m = mass.getMass();
            body.addForce(m * acceleration.getX(), m * acceleration.getY(), m * acceleration.getZ());
        }
    }

    /**
     * Not a physx-jni member: the work behind PxRigidBodyExt.updateMassAndInertia. Mass is density x
     * volume of the shapes' boxes; the inertia is taken about the actor origin and the centre of mass
     * is kept at that origin (see the note at the top).
     */
    public boolean updateMassAndInertia(float density) {
        if (!(density > 0f)) {
            return false;
        }
        DMass total = OdeHelper.createMass();
        DMass part = OdeHelper.createMass();
        DMatrix3 rotation = new DMatrix3();
        for (PxShape shape : shapes) {
            float[] half = shape.boxHalfExtents;
            if (!shape.simulation || !(half[0] > 0f && half[1] > 0f && half[2] > 0f)) {
                continue;
            }
            part.setBox(density, 2.0 * half[0], 2.0 * half[1], 2.0 * half[2]);
            DRotation.dRfromQ(rotation, toOde(toJoml(shape.localPose.getQ())));
            part.rotate(rotation);
            Vector3d center = boxCenterInActor(shape);
            part.translate(center.x, center.y, center.z);
            total.add(part);
        }
        if (!(total.getMass() > 0.0)) {
            return false;
        }
        total.setC(new DVector3());
        mass = total;
        if (body != null) {
            body.setMass(mass);
        }
        return true;
    }

    @Override
    void createOdeObjects(DWorld world, DSpace space) {
        body = OdeHelper.createBody(world);
        body.setData(this);
        body.setMass(mass);
        body.setPosition(pose.getP().getX(), pose.getP().getY(), pose.getP().getZ());
        body.setQuaternion(toOde(toJoml(pose.getQ())));
        body.setLinearVel(linearVelocity.x, linearVelocity.y, linearVelocity.z);
        body.setAngularVel(angularVelocity.x, angularVelocity.y, angularVelocity.z);
        for (PxShape shape : shapes) {
            if (!shape.simulation) {
                continue;
            }
            DBox box = createBoxGeom(shape, space, PxScene.DYNAMIC_GEOMS, PxScene.STATIC_GEOMS | PxScene.DYNAMIC_GEOMS);
            box.setBody(body);
            Vector3d center = boxCenterInActor(shape);
            box.setOffsetPosition(center.x, center.y, center.z);
            box.setOffsetQuaternion(toOde(toJoml(shape.localPose.getQ())));
        }
    }

    @Override
    void destroyOdeObjects() {
        pose = getGlobalPose();
        DVector3C v = body.getLinearVel();
        DVector3C w = body.getAngularVel();
        linearVelocity.set(v.get0(), v.get1(), v.get2());
        angularVelocity.set(w.get0(), w.get1(), w.get2());
        for (SceneJoint joint : joints) {
            joint.destroyOdeJoints();
        }
        destroyGeoms();
        body.destroy();
        body = null;
    }

    /** Damping as PhysX applies it, v *= 1 / (1 + dt * c), then the velocity caps. */
    void beforeStep(float dt) {
        DVector3C v = body.getLinearVel();
        DVector3C w = body.getAngularVel();
        Vector3d linear = new Vector3d(v.get0(), v.get1(), v.get2()).mul(1.0 / (1.0 + dt * linearDamping));
        Vector3d angular = new Vector3d(w.get0(), w.get1(), w.get2()).mul(1.0 / (1.0 + dt * angularDamping));
        if (linear.length() > maxLinearVelocity) {
            linear.normalize(maxLinearVelocity);
        }
        if (angular.length() > maxAngularVelocity) {
            angular.normalize(maxAngularVelocity);
        }
        body.setLinearVel(linear.x, linear.y, linear.z);
        body.setAngularVel(angular.x, angular.y, angular.z);
    }
}
