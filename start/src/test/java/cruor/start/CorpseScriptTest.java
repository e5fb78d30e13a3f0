package cruor.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.compat.ragdollified.Drags;
import com.brarira.ragdollified.client.ClientRagdollManager;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** Job 24: CorpseTest wounds its zombie, kills it, drags the ragdoll through two pools and stops the game. */
class CorpseScriptTest {
    static {
        System.setProperty("cruor.corpsetest", "true");
        System.setProperty("cruor.mods", "ragdollified");
    }

    @Test
    void runsToItsEnd() throws Exception {
        assertTrue(Game.run("tick 700").endsWith("the game stopped\n"));
        assertTrue(Game.shot("ct_body_coat.png"));
        assertTrue(Drags.laid > 0 && Drags.coats > 0 && ClientBlood.DROPLETS.shields().deflected > 0);
        // A drop in the middle of a torso counts as inside the bodies, above the torso's depth it doesn't.
        int inside = ClientBlood.DROPLETS.insideBodies(0.05F);
        Vector3f torso = ClientRagdollManager.all().values().iterator().next().pose()[0].position;
        ClientBlood.DROPLETS.spawn(torso.x, torso.y, torso.z, 0, 0, 0, 0.03F, 0x8A0303, 0x3A0A06, 1);
        assertEquals(inside + 1, ClientBlood.DROPLETS.insideBodies(0.05F));
        assertEquals(0, ClientBlood.DROPLETS.insideBodies(0.2F));
    }
}
