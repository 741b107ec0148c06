/*
 * Boots the game through the harness, then checks that a canvas exists and the screen id passes 1.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startAppRunsTheStateMachine() {
        Emu.start();
        assertTrue(Emu.get("GloftARTW", "canvas") != null);
        assertTrue(Emu.waitFor(() -> Emu.game("screenId") > 1, 10000));
    }
}
