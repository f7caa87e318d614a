/*
 * Records each symbol's mark by its x, then plays the stage section by section. Each symbol taken
 * lowers the score by one and sets pendingItem to that symbol's mark. The alarm afterwards ends
 * the stage in state 200 with nothing saved.
 */
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SymbolsAlarmTest
{
    @Test
    public void symbolsCountDownAndTheStartedAlarmEndsTheStage()
    {
        Phone.start();
        Phone.startStage();
        GameLevel world = Phone.world();
        // Each symbol's mark, by its x.
        Map<Integer, Integer> marks = new HashMap<>();
        // Pickups start at slot 33; for kind 2, state minus 1 is the mark that pendingItem takes
        // when the symbol is collected.
        for (int i = 33; i < 33 + GameLevel.pickupCount; i++)
        {
            if (world.kinds[i] == 2)
            {
                marks.put(world.xPos[i], world.state[i] - 1);
            }
        }
        assertEquals(3, marks.size());
        assertEquals(3, GameCanvas.score);

        // Behind the breakable walls, on the platform, behind the gate.
        Phone.leftRoom();
        assertEquals(2, GameCanvas.score);
        assertEquals((int) marks.get(10), GameCanvas.pendingItem);
        Phone.hill();
        assertEquals(1, GameCanvas.score);
        assertEquals((int) marks.get(202), GameCanvas.pendingItem);
        // world.state[1] stays 0 while a symbol remains and reads 1 after the last one is taken.
        assertEquals(0, world.state[1]);
        Phone.toPit();
        Phone.throwSword();
        Phone.crossPitAndPush();
        Phone.jumpRight(() -> world.xPos[0] >= 488);
        Phone.hold(Phone.RIGHT, () -> GameCanvas.score == 0);
        assertEquals((int) marks.get(538), GameCanvas.pendingItem);
        assertEquals(1, world.state[1]);
        // Stage 1 is not bought yet.
        Phone.hold(Phone.RIGHT, () -> GameCanvas.state != 0);
        assertEquals(200, GameCanvas.state);
        assertEquals(0, GameCanvas.savedStage);
    }
}
