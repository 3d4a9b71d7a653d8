// Replaces physx-jni's PxRigidStatic. In a scene each simulating shape becomes an ode4j DBox with
// no body, placed at actor pose x shape local pose; statics never collide with one another.
package physx.physics;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.ode4j.ode.DBox;
import org.ode4j.ode.DSpace;
import org.ode4j.ode.DWorld;

import physx.common.PxTransform;

public class PxRigidStatic extends PxRigidActor {

    PxRigidStatic(PxTransform pose) {
        super(pose);
    }

    @Override
    void createOdeObjects(DWorld world, DSpace space) {
        Quaterniond actorRotation = toJoml(pose.getQ());
        for (PxShape shape : shapes) {
            if (!shape.simulation) {
                continue;
            }
            DBox box = createBoxGeom(shape, space, PxScene.STATIC_GEOMS, PxScene.DYNAMIC_GEOMS);
            Vector3d center = actorRotation.transform(boxCenterInActor(shape))
                    .add(pose.getP().getX(), pose.getP().getY(), pose.getP().getZ());
            box.setPosition(center.x, center.y, center.z);
            box.setQuaternion(toOde(new Quaterniond(actorRotation).mul(toJoml(shape.localPose.getQ()))));
        }
    }

    @Override
    void destroyOdeObjects() {
        destroyGeoms();
    }
}
