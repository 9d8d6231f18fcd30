// Stand-in for the dedicated server and the mod loader's start: not the game's code. It builds the
// three levels with chunks loaded around spawn, loads Skein as FML would, ticks 20 times a second
// and runs console commands as an operator.
package host;

import com.elbenia.skein.Skein;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Settings (system properties): {@code skein.spawnRadius} chunks loaded around each level's spawn
 * (default 3), {@code skein.seed} (default 42), {@code skein.mods} the other installed mod ids.
 */
public final class Server {
    public final MinecraftServer server;
    public final ModContainer container;
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final CommandSourceStack console;

    /** Builds the levels, loads Skein and starts the server, as the dedicated server does. */
    public Server(Path saves) {
        long seed = Long.getLong("skein.seed", 42L);
        int radius = Integer.getInteger("skein.spawnRadius", 3);
        server = new MinecraftServer(new LevelStorageSource(saves).createAccess("world"));
        ChunkGenerator generator = new ChunkGenerator(new Biome(new MobSpawnSettings(Map.of(), Map.of()))) {
            @Override
            public ChunkAccess fillFromNoise(ChunkAccess chunk) {
                super.fillFromNoise(chunk);
                // A stone floor at y = 0.
                LevelChunk filled = (LevelChunk) chunk;
                ChunkPos pos = filled.getPos();
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        filled.setBlockState(new BlockPos(pos.getMinBlockX() + x, 0, pos.getMinBlockZ() + z),
                                Blocks.STONE.defaultBlockState(), 0);
                    }
                }
                return chunk;
            }
        };
        for (ResourceKey<Level> dimension : new ResourceKey[] {Level.OVERWORLD, Level.NETHER, Level.END}) {
            ServerLevel level = new ServerLevel(server, new PrimaryLevelData(), dimension, null,
                    Holder.direct(new DimensionType(-64, 384)), generator, seed);
            server.addLevel(level);
            level.getChunkSource().addTicketWithRadius(TicketType.START, new ChunkPos(0, 0), radius);
        }
        server.runAllTasks();
        // The world's content, from the settings:
        QueryWorld.build(server.overworld());
        LevelWork.add(server, radius);
        WorldEntities.spawn(server.overworld());
        TickingBlockEntities.build(server.overworld(), radius);
        Farmland.sow(server);
        ObserverClocks.build(server);
        OtherMods.build(server.overworld(), radius);
        Explosives.build(server.overworld());

        IEventBus modBus = BusBuilder.builder().build();
        container = new ModContainer(Skein.MOD_ID, modBus);
        new Skein(modBus, container);
        container.checkConfigs();
        console = new CommandSourceStack(server, 4);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    /** One server tick, with the tick events around it; a changed config file is re-read first. */
    public void tick() {
        container.checkConfigs();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
        server.tickServer(() -> true);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }

    /** Runs a console command; an unknown one, or one without permission, prints the dispatcher's error. */
    public void command(String line) {
        try {
            dispatcher.execute(line, console);
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        }
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
        server.saveEverything(true, true, false);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
    }

    public static void main(String[] args) throws Exception {
        Server host = new Server(Path.of("world"));
        BlockingDeque<String> lines = new LinkedBlockingDeque<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
            } catch (Exception ignored) {
                // the console closed
            }
            lines.add("stop");
        }, "Server console");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Done! Type \"skein status\", \"skein reload\", \"skein unquarantine\" or \"stop\".");
        long next = System.nanoTime();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line.equals("stop")) {
                    host.stop();
                    System.exit(0);
                }
                if (!line.isEmpty()) host.command(line);
            }
            host.tick();
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long wait = next - System.nanoTime();
            if (wait > 0) {
                String line = lines.poll(wait, TimeUnit.NANOSECONDS);
                // back in front, so it runs before the lines that came after it
                if (line != null) lines.addFirst(line);
            } else {
                next = System.nanoTime();
            }
        }
    }
}
