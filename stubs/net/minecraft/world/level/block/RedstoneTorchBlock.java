// Stand-in for Minecraft's net.minecraft.world.level.block.RedstoneTorchBlock: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A redstone torch: it signals unless powered. Every time a powered torch is ticked it counts as a
 * toggle; too many toggles at one place within 60 game ticks burn it out.
 */
public class RedstoneTorchBlock extends Block {
    private static final int TOGGLES_TO_BURN_OUT = 8;
    private static final long TOGGLE_WINDOW = 60L;

    /** Recent toggles per level, oldest first. */
    private static final Map<BlockGetter, List<Toggle>> RECENT_TOGGLES = new WeakHashMap<>();

    public RedstoneTorchBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        List<Toggle> toggles = RECENT_TOGGLES.get(level);
        while (toggles != null && !toggles.isEmpty() && level.getGameTime() - toggles.get(0).when > TOGGLE_WINDOW) {
            toggles.remove(0);
        }
        if (bestNeighborSignal(level, pos) > 0) {
            isToggledTooFrequently(level, pos, true);
        }
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return direction == Direction.UP ? 0 : 15;
    }

    /** Records a toggle when asked, and tells whether pos has toggled too often lately. */
    public static boolean isToggledTooFrequently(Level level, BlockPos pos, boolean logToggle) {
        List<Toggle> toggles = RECENT_TOGGLES.computeIfAbsent(level, key -> new ArrayList<>());
        if (logToggle) {
            toggles.add(new Toggle(pos.immutable(), level.getGameTime()));
        }
        int count = 0;
        for (Toggle toggle : toggles) {
            if (toggle.pos.equals(pos) && ++count >= TOGGLES_TO_BURN_OUT) {
                return true;
            }
        }
        return false;
    }

    public static class Toggle {
        final BlockPos pos;
        final long when;

        public Toggle(BlockPos pos, long when) {
            this.pos = pos;
            this.when = when;
        }
    }
}
