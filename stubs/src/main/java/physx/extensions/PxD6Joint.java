// Replaces physx-jni's PxD6Joint with ode4j joints, made before the first step in which both actors
// have bodies in the same scene and freed by release(), by setMotion, or when either actor leaves
// its scene.
// - Linear axes all eLOCKED: a DBallJoint (ERP 0.8) holding localPose0's point on actor0 and
//   localPose1's point on actor1 together. Simplification: any other linear motion leaves all
//   three linear axes free.
// - Angular limits: before each step the rotation of the child frame (actor1 x localPose1) relative
//   to the parent frame (actor0 x localPose0) is split into swing and twist (about the joint
//   frame's X axis), and DAMotorJoints in user mode (bodies child, parent, so ode4j's stops act on
//   the child's rotation relative to the parent; axes, angles and stops set every step) hold them:
//   twist by a low and a high stop on the twist rate's axis; the swing cone by six rows n . swing
//   <= cone radius in direction n (a hexagon around the cone, first row toward where the swing is
//   heading). Inside a limit the rows are speculative (the approach within one step is bounded to
//   what reaches the limit), beyond it a PxSpring with stiffness or damping pulls back through
//   ode4j's spring form of stop ERP/CFM (force units); without one the world ERP/CFM apply.
//   eFREE adds no rows; eLOCKED is a zero-width range (for the swing a cone of 0.06 degrees).
// - SLERP drive: one more DAMotorJoint on the parent frame's three axes whose zero-width stops act
//   as a spring-damper pulling the relative rotation toward identity; in acceleration mode the
//   spring is scaled by each axis' effective inertia. Simplification: the force limit is not applied.
// - eCOLLISION_ENABLED (false until set): when false the scene makes no contacts between the two actors.
// Simplification: both actors must be dynamic (no joint to the world frame).
package physx.extensions;

import java.util.EnumMap;
import java.util.Map;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.ode4j.math.DMatrix3C;
import org.ode4j.math.DQuaternionC;
import org.ode4j.math.DVector3;
import org.ode4j.math.DVector3C;
import org.ode4j.ode.DAMotorJoint;
import org.ode4j.ode.DBallJoint;
import org.ode4j.ode.DBody;
import org.ode4j.ode.DJoint.PARAM_N;
import org.ode4j.ode.DWorld;
import org.ode4j.ode.OdeHelper;

import physx.common.PxTransform;
import physx.physics.PxConstraintFlagEnum;
import physx.physics.PxRigidDynamic;
import physx.physics.SceneJoint;

public class PxD6Joint extends SceneJoint {
    private static final PARAM_N[] LO_STOP = {PARAM_N.dParamLoStop1, PARAM_N.dParamLoStop2, PARAM_N.dParamLoStop3};
    private static final PARAM_N[] HI_STOP = {PARAM_N.dParamHiStop1, PARAM_N.dParamHiStop2, PARAM_N.dParamHiStop3};
    private static final PARAM_N[] STOP_ERP = {PARAM_N.dParamStopERP1, PARAM_N.dParamStopERP2, PARAM_N.dParamStopERP3};
    private static final PARAM_N[] STOP_CFM = {PARAM_N.dParamStopCFM1, PARAM_N.dParamStopCFM2, PARAM_N.dParamStopCFM3};
    /** ode4j's user-mode axes given in world coordinates. */
    private static final int GLOBAL_AXIS = 0;
    private static final double LOCKED_CONE = 1e-3;
    /** Share of the anchors' gap the ball joint closes per step (ode4j's default 0.2 let it drift). */
    private static final double BALL_ERP = 0.8;

    private final Vector3d localPosition0;
    private final Vector3d localPosition1;
    private final Quaterniond localRotation0;
    private final Quaterniond localRotation1;
    private final Map<PxD6AxisEnum, PxD6MotionEnum> motions = new EnumMap<>(PxD6AxisEnum.class);
    private String name;
    private PxJointLimitCone swingLimit;
    private PxJointAngularLimitPair twistLimit;
    private PxD6JointDrive slerpDrive;
    private DBallJoint ball;
    private DAMotorJoint twistMotor;
    private final DAMotorJoint[] swingMotors = new DAMotorJoint[2];
    private DAMotorJoint driveMotor;
    private boolean released;

    /** Made by PxTopLevelFunctions.D6JointCreate. */
    public PxD6Joint(PxRigidDynamic actor0, PxTransform localPose0, PxRigidDynamic actor1, PxTransform localPose1) {
        super(actor0, actor1);
        localPosition0 = position(localPose0);
        localPosition1 = position(localPose1);
        localRotation0 = rotation(localPose0);
        localRotation1 = rotation(localPose1);
        for (PxD6AxisEnum axis : PxD6AxisEnum.values()) {
            motions.put(axis, PxD6MotionEnum.eLOCKED);
        }
        // Until set: a full cone and a full twist range, both hard.
        swingLimit = new PxJointLimitCone((float) Math.PI, (float) Math.PI, 0f, 0f);
        twistLimit = new PxJointAngularLimitPair((float) -Math.PI, (float) Math.PI, 0f, 0f);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMotion(PxD6AxisEnum axis, PxD6MotionEnum motion) {
        motions.put(axis, motion);
        destroyOdeJoints();
    }

    /**
     * Only eCOLLISION_ENABLED is read here; any other flag is ignored, whereas PhysX applies each
     * PxConstraintFlag it is given to the joint's constraint.
     */
    public void setConstraintFlag(PxConstraintFlagEnum flag, boolean value) {
        if (flag == PxConstraintFlagEnum.eCOLLISION_ENABLED) {
            collisionEnabled = value;
        }
    }

    public void setSwingLimit(PxJointLimitCone limit) {
        swingLimit = limit;
    }

    public void setTwistLimit(PxJointAngularLimitPair limit) {
        twistLimit = limit;
    }

    /**
     * The index is not read: whatever drive is passed becomes the SLERP drive, whereas PhysX
     * stores each drive under the index it is given.
     */
    public void setDrive(PxD6DriveEnum index, PxD6JointDrive drive) {
        slerpDrive = new PxD6JointDrive(drive.stiffness, drive.damping, drive.forceLimit, drive.isAcceleration);
    }

    public void release() {
        if (!released) {
            released = true;
            detach();
        }
    }

    @Override
    protected void beforeStep(float dt) {
        DBody body0 = bodyOf(actor0);
        DBody body1 = bodyOf(actor1);
        DWorld world = body0.getWorld();
        if (ball == null && linearLocked()) {
            ball = OdeHelper.createBallJoint(world);
            ball.attach(body0, body1);
            // setAnchor takes a world point (it becomes body0's anchor); ode4j's setAnchor2 then
            // takes body1's anchor in body1's own frame.
            DVector3 anchor = new DVector3();
            body0.getRelPointPos(localPosition0.x, localPosition0.y, localPosition0.z, anchor);
            ball.setAnchor(anchor);
            ball.setAnchor2(localPosition1.x, localPosition1.y, localPosition1.z);
            ball.setParam(PARAM_N.dParamERP1, BALL_ERP);
        }
        Quaterniond frame0 = rotation(body0).mul(localRotation0);
        Quaterniond frame1 = rotation(body1).mul(localRotation1);
        Quaterniond relative = new Quaterniond(frame0).conjugate().mul(frame1);
        if (relative.w < 0.0) {
            relative.set(-relative.x, -relative.y, -relative.z, -relative.w);
        }
        updateLimits(world, body0, body1, frame0, frame1, relative, dt);
        updateDrive(world, body0, body1, frame0, relative, dt);
    }

    @Override
    protected void destroyOdeJoints() {
        if (ball != null) {
            ball.destroy();
            ball = null;
        }
        if (twistMotor != null) {
            twistMotor.destroy();
            twistMotor = null;
        }
        for (int i = 0; i < swingMotors.length; i++) {
            if (swingMotors[i] != null) {
                swingMotors[i].destroy();
                swingMotors[i] = null;
            }
        }
        if (driveMotor != null) {
            driveMotor.destroy();
            driveMotor = null;
        }
    }

    private boolean linearLocked() {
        return motions.get(PxD6AxisEnum.eX) == PxD6MotionEnum.eLOCKED
                && motions.get(PxD6AxisEnum.eY) == PxD6MotionEnum.eLOCKED
                && motions.get(PxD6AxisEnum.eZ) == PxD6MotionEnum.eLOCKED;
    }

    /** Sets the twist and swing motors' axes, angles and stops for this step. */
    private void updateLimits(DWorld world, DBody body0, DBody body1, Quaterniond frame0, Quaterniond frame1,
                              Quaterniond relative, float dt) {
        Vector3d[] axes = new Vector3d[3];
        double[][] stops = new double[3][];
        double[] angles = new double[3];

        // relative = swing * twist, twist about X: swing = relative * conjugate(twist).
        double twistNorm = Math.hypot(relative.x, relative.w);
        Quaterniond twist = twistNorm > 1e-9
                ? new Quaterniond(relative.x / twistNorm, 0, 0, relative.w / twistNorm)
                : new Quaterniond();
        Quaterniond swing = new Quaterniond(relative).mul(new Quaterniond(twist).conjugate());
        double twistAngle = 2.0 * Math.atan2(twist.x, twist.w);

        PxD6MotionEnum twistMotion = motions.get(PxD6AxisEnum.eTWIST);
        if (twistMotion != PxD6MotionEnum.eFREE) {
            boolean limited = twistMotion == PxD6MotionEnum.eLIMITED;
            double[] softness = limited ? softness(world, dt, twistLimit.stiffness, twistLimit.damping, 1.0)
                    : softness(world, dt, 0, 0, 1.0);
            // The twist angle's rate is j . w, w the relative angular velocity in the child frame:
            // j = (1, (sin t sy - cos t sz) / sw, (cos t sy + sin t sz) / sw) for swing (sw, 0, sy, sz)
            // and twist angle t. ode4j normalises row axes, so the row works on twist / |j|.
            double sw = Math.max(swing.w, 1e-3);
            double sinT = Math.sin(twistAngle);
            double cosT = Math.cos(twistAngle);
            Vector3d rate = new Vector3d(1.0, (sinT * swing.y - cosT * swing.z) / sw,
                    (cosT * swing.y + sinT * swing.z) / sw);
            double scale = 1.0 / rate.length();
            double[] scaled = {softness[0], softness[1] * scale * scale};
            axes[0] = frame1.transform(rate.normalize());
            axes[1] = axes[0];
            angles[0] = twistAngle * scale;
            angles[1] = twistAngle * scale;
            stops[0] = lowerStop(angles[0], (limited ? twistLimit.lower : 0.0) * scale, scaled);
            stops[1] = upperStop(angles[1], (limited ? twistLimit.upper : 0.0) * scale, scaled);
            if (twistMotor == null) {
                twistMotor = createUserMotor(world, body0, body1);
            }
            configure(twistMotor, 2, axes, angles, stops);
        } else if (twistMotor != null) {
            twistMotor.setNumAxes(0);
        }

        PxD6MotionEnum swing1 = motions.get(PxD6AxisEnum.eSWING1);
        PxD6MotionEnum swing2 = motions.get(PxD6AxisEnum.eSWING2);
        if (swing1 != PxD6MotionEnum.eFREE || swing2 != PxD6MotionEnum.eFREE) {
            double sinHalf = Math.hypot(swing.y, swing.z);
            double swingAngle = 2.0 * Math.atan2(sinHalf, swing.w);
            // Swing as a vector in the parent frame's YZ plane, and where this step's relative
            // angular velocity takes it.
            double swingY = sinHalf > 1e-9 ? swingAngle * swing.y / sinHalf : 0.0;
            double swingZ = sinHalf > 1e-9 ? swingAngle * swing.z / sinHalf : 0.0;
            Vector3d spin = velocity(body1.getAngularVel()).sub(velocity(body0.getAngularVel()));
            frame0.transformInverse(spin);
            double direction = Math.atan2(swingZ + spin.z * dt, swingY + spin.y * dt);
            double limitY = coneAngle(swing1, swingLimit.yAngle);
            double limitZ = coneAngle(swing2, swingLimit.zAngle);
            boolean limited = swing1 == PxD6MotionEnum.eLIMITED || swing2 == PxD6MotionEnum.eLIMITED;
            double[] softness = limited ? softness(world, dt, swingLimit.stiffness, swingLimit.damping, 1.0)
                    : softness(world, dt, 0, 0, 1.0);
            // The cone as a hexagon of rows n . swing <= radius(n), the first toward where the swing
            // is heading, split over two motors (ode4j's amotor has at most three axes).
            for (int motor = 0; motor < 2; motor++) {
                for (int i = 0; i < 3; i++) {
                    double rowDirection = direction + (motor + 2 * i) * Math.PI / 3.0;
                    double ny = Math.cos(rowDirection);
                    double nz = Math.sin(rowDirection);
                    // Radius of the elliptic cone in that direction.
                    double radius = 1.0 / Math.sqrt((ny / limitY) * (ny / limitY) + (nz / limitZ) * (nz / limitZ));
                    axes[i] = frame0.transform(new Vector3d(0, ny, nz));
                    angles[i] = ny * swingY + nz * swingZ;
                    stops[i] = upperStop(angles[i], radius, softness);
                }
                if (swingMotors[motor] == null) {
                    swingMotors[motor] = createUserMotor(world, body0, body1);
                }
                configure(swingMotors[motor], 3, axes, angles, stops);
            }
        } else {
            for (DAMotorJoint motor : swingMotors) {
                if (motor != null) {
                    motor.setNumAxes(0);
                }
            }
        }
    }

    /**
     * Stops for a row keeping angle <= upper. Inside the limit the row is speculative: passing the
     * mirrored stop 2 * angle - upper with stop ERP -1 makes ode4j bound the approach rate to
     * (upper - angle) / dt, so the limit is not crossed within the step. Beyond it, the ordinary
     * stop with the spring's ERP pulls back. The spring's CFM softens both.
     */
    private static double[] upperStop(double angle, double upper, double[] softness) {
        return angle <= upper
                ? new double[] {Double.NEGATIVE_INFINITY, 2.0 * angle - upper, -1.0, softness[1]}
                : new double[] {Double.NEGATIVE_INFINITY, upper, softness[0], softness[1]};
    }

    /** The mirror of upperStop, for a row keeping angle >= lower. */
    private static double[] lowerStop(double angle, double lower, double[] softness) {
        return angle >= lower
                ? new double[] {2.0 * angle - lower, Double.POSITIVE_INFINITY, -1.0, softness[1]}
                : new double[] {lower, Double.POSITIVE_INFINITY, softness[0], softness[1]};
    }

    /** Sets the drive motor for this step: a spring-damper toward relative rotation identity. */
    private void updateDrive(DWorld world, DBody body0, DBody body1, Quaterniond frame0, Quaterniond relative,
                             float dt) {
        if (slerpDrive == null || !(slerpDrive.stiffness > 0f || slerpDrive.damping > 0f)) {
            if (driveMotor != null) {
                driveMotor.setNumAxes(0);
            }
            return;
        }
        if (driveMotor == null) {
            driveMotor = createUserMotor(world, body0, body1);
        }
        // Rotation vector of the relative rotation, in the parent frame's coordinates.
        double sinHalf = Math.sqrt(relative.x * relative.x + relative.y * relative.y + relative.z * relative.z);
        double scale = sinHalf > 1e-9 ? 2.0 * Math.atan2(sinHalf, relative.w) / sinHalf : 2.0;
        double[] rotationVector = {relative.x * scale, relative.y * scale, relative.z * scale};
        Vector3d[] axes = new Vector3d[3];
        double[][] stops = new double[3][];
        for (int i = 0; i < 3; i++) {
            axes[i] = frame0.transform(new Vector3d(i == 0 ? 1 : 0, i == 1 ? 1 : 0, i == 2 ? 1 : 0));
            double inertia = slerpDrive.isAcceleration ? effectiveInertia(body0, body1, axes[i]) : 1.0;
            double[] softness = softness(world, dt, slerpDrive.stiffness, slerpDrive.damping, inertia);
            stops[i] = new double[] {0.0, 0.0, softness[0], softness[1]};
        }
        configure(driveMotor, 3, axes, rotationVector, stops);
    }

    private static DAMotorJoint createUserMotor(DWorld world, DBody body0, DBody body1) {
        DAMotorJoint motor = OdeHelper.createAMotorJoint(world);
        // Child first: ode4j's stops then act on the child's rotation relative to the parent.
        motor.attach(body1, body0);
        motor.setMode(DAMotorJoint.AMotorMode.dAMotorUser);
        return motor;
    }

    /** stops[i] = {low stop, high stop, stop ERP, stop CFM}. */
    private static void configure(DAMotorJoint motor, int rows, Vector3d[] axes, double[] angles, double[][] stops) {
        motor.setNumAxes(rows);
        for (int i = 0; i < rows; i++) {
            motor.setAxis(i, GLOBAL_AXIS, axes[i].x, axes[i].y, axes[i].z);
            motor.setAngle(i, angles[i]);
            motor.setParam(LO_STOP[i], stops[i][0]);
            motor.setParam(HI_STOP[i], stops[i][1]);
            motor.setParam(STOP_ERP[i], stops[i][2]);
            motor.setParam(STOP_CFM[i], stops[i][3]);
        }
    }

    /**
     * Stop ERP and CFM: with a spring, ode4j's spring form (ERP = h k / (h k + c),
     * CFM = 1 / (h k + c)) with k and c scaled by inertia; without one, the world's hard values.
     */
    private static double[] softness(DWorld world, float dt, double stiffness, double damping, double inertia) {
        if (!(stiffness > 0.0 || damping > 0.0)) {
            return new double[] {world.getERP(), world.getCFM()};
        }
        double denominator = dt * stiffness + damping;
        return new double[] {dt * stiffness / denominator, 1.0 / (denominator * inertia)};
    }

    private static double coneAngle(PxD6MotionEnum motion, float limit) {
        return switch (motion) {
            case eLOCKED -> LOCKED_CONE;
            case eLIMITED -> Math.max(limit, LOCKED_CONE);
            case eFREE -> Math.PI;
        };
    }

    /** 1 / (axis . (I0^-1 + I1^-1) axis), with each body's inertia turned into world coordinates. */
    private static double effectiveInertia(DBody body0, DBody body1, Vector3d axis) {
        return 1.0 / (inverseInertia(body0, axis) + inverseInertia(body1, axis));
    }

    private static double inverseInertia(DBody body, Vector3d axis) {
        Vector3d local = rotation(body).transformInverse(new Vector3d(axis));
        DMatrix3C i = body.getMass().getI();
        Matrix3d inverse = new Matrix3d(i.get00(), i.get10(), i.get20(),
                i.get01(), i.get11(), i.get21(),
                i.get02(), i.get12(), i.get22()).invert();
        return local.dot(inverse.transform(new Vector3d(local)));
    }

    private static Vector3d velocity(DVector3C v) {
        return new Vector3d(v.get0(), v.get1(), v.get2());
    }

    /** ode4j's (w, x, y, z) to JOML's (x, y, z, w). */
    private static Quaterniond rotation(DBody body) {
        DQuaternionC q = body.getQuaternion();
        return new Quaterniond(q.get1(), q.get2(), q.get3(), q.get0());
    }

    private static Quaterniond rotation(PxTransform pose) {
        return new Quaterniond(pose.getQ().getX(), pose.getQ().getY(), pose.getQ().getZ(), pose.getQ().getW())
                .normalize();
    }

    private static Vector3d position(PxTransform pose) {
        return new Vector3d(pose.getP().getX(), pose.getP().getY(), pose.getP().getZ());
    }
}
