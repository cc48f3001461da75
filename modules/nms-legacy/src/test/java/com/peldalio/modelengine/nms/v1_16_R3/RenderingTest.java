/*
 * Drives the armor stands that NMSUtils implementations for several server versions create, and
 * checks the packet lines they cause to be printed to standard output, captured by printed as one
 * string per line. Setup installs a new static ModelEngineAPI.api with a config and a model
 * manager whose ticker keeps delayed tasks in a list, and a chain of proxies from the part up to a
 * modeled entity whose players in range come from a range manager wrapped around the zombie's
 * tracker. Each test builds a new Setup, replacing the static API state left by the previous one.
 */
package com.peldalio.modelengine.nms.v1_16_R3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.manager.ModelManager;
import com.peldalio.modelengine.api.manager.ModelRunnable;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.base.BaseEntity;
import com.peldalio.modelengine.api.model.armorstand.WrapperArmorStand;
import com.peldalio.modelengine.api.nms.NMSUtils;
import com.peldalio.modelengine.api.nms.WrapperRangeManager;
import com.peldalio.modelengine.api.util.ConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.StandInServer;
import org.bukkit.craftbukkit.v1_16_R3.CraftServer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class RenderingTest {

    @Test
    void partShownToPlayerSpawnsThenTeleports() {
        Setup s = new Setup(new CraftServer("1.16.5-R0.1-SNAPSHOT"), new NMSUtil_v1_16_R3());
        WrapperArmorStand stand = s.nms.createBoneArmorStand(s.zombie.getLocation(), s.part, ConfigManager.AnimationMode.A);
        // Spawning, running the delayed tasks and moving happen inside one capture, so the
        // expected list checks their order: spawn, metadata and attribute packets, then equipment,
        // then the teleport for the one-block move.
        List<String> lines = printed(() -> {
            stand.spawn(s.steve);
            // The ticker proxy only collects delayed tasks, so they run only when the test runs
            // them; running them between spawn and move puts anything they send before the
            // teleport.
            s.delayed.forEach(Runnable::run);
            stand.setPosition(s.zombie.getLocation().add(1, 0, 0));
        });

        // Every line carries the stand's own id, so a packet for another entity would not match.
        String id = " id=" + stand.getId();
        assertEquals(List.of("[packet] steve PacketPlayOutSpawnEntityLiving" + id, "[packet] steve PacketPlayOutEntityMetadata" + id,
                "[packet] steve PacketPlayOutUpdateAttributes" + id, "[packet] steve PacketPlayOutUpdateAttributes" + id,
                "[packet] steve PacketPlayOutEntityEquipment" + id, "[packet] steve PacketPlayOutEntityTeleport" + id),
                lines);
    }

    @Test
    void hiddenItemStaysHiddenWhenItsMetaChanges() {
        Setup s = new Setup(new CraftServer("1.16.5-R0.1-SNAPSHOT"), new NMSUtil_v1_16_R3());
        WrapperArmorStand stand = s.nms.createBoneArmorStand(s.zombie.getLocation(), s.part, ConfigManager.AnimationMode.B);
        stand.spawn(s.steve);
        stand.setItemVisibility(false);

        // Re-setting the same meta after hiding the item must send nothing; an empty list means no
        // line was printed at all.
        assertEquals(List.of(), printed(() -> stand.setMeta(stand.getMeta())));
    }

    @Test
    void mountStandIsSpawnedAsALivingEntity() {
        Setup s = new Setup(new CraftServer("1.16.5-R0.1-SNAPSHOT"), new NMSUtil_v1_16_R3());
        WrapperArmorStand mount = (WrapperArmorStand) s.nms.createMountArmorStand(s.zombie.getLocation(), s.part, ConfigManager.AnimationMode.B);

        // Only the first and third lines are checked: the mount sends a plain spawn under its own
        // id, and a living-entity spawn follows under the next id.
        List<String> lines = printed(() -> mount.spawn(s.steve));
        assertEquals("[packet] steve PacketPlayOutSpawnEntity id=" + mount.getId(), lines.get(0));
        assertEquals("[packet] steve PacketPlayOutSpawnEntityLiving id=" + (mount.getId() + 1), lines.get(2));
    }

    @Test
    void standThatStaysPutSendsNoTeleport() {
        Setup s = new Setup(new org.bukkit.craftbukkit.v1_16_R2.CraftServer("1.16.4-R0.1-SNAPSHOT"),
                new com.peldalio.modelengine.nms.v1_16_R2.NMSUtil_v1_16_R2());
        WrapperArmorStand stand = s.nms.createBoneArmorStand(s.zombie.getLocation(), s.part, ConfigManager.AnimationMode.A);

        // Moving to the exact location the stand was created at prints nothing, so no teleport or
        // move packet goes out for a zero change.
        assertEquals(List.of(), printed(() -> stand.setPosition(s.zombie.getLocation())));
    }

    @Test
    void nameTagMovedEightBlocksIsTeleported() {
        // Setup takes the server and the NMSUtils separately, so the two versions must be paired
        // by hand.
        Setup s = new Setup(new org.bukkit.craftbukkit.v1_15_R1.CraftServer("1.15.2-R0.1-SNAPSHOT"),
                new com.peldalio.modelengine.nms.v1_15_R1.NMSUtil_v1_15_R1());
        Location at = s.zombie.getLocation();
        WrapperArmorStand tag = (WrapperArmorStand) s.nms.createNameTagArmorStand(at, s.part, ConfigManager.AnimationMode.B);

        // Location.add changes the Location it is called on, so the target is built from a clone
        // to keep at unchanged.
        List<String> lines = printed(() -> tag.setPosition(at.clone().add(8, 0, 0)));
        // 8 blocks as a relative move would be 32768, which a short cannot hold.
        assertTrue(lines.get(0).startsWith("[packet] steve PacketPlayOutEntityTeleport "), lines.toString());
    }

    /** The API, a joined player and a zombie whose model part the stands belong to; delayed keeps the ticker's delayed tasks. */
    private static class Setup {
        final NMSUtils nms;
        final Player steve;
        final Entity zombie;
        final PartEntity part;
        final List<Runnable> delayed = new ArrayList<>();

        Setup(StandInServer server, NMSUtils nms) {
            // getGson answers null, so any path under test that reads it gets null.
            ModelEngineAPI.api = new ModelEngineAPI() {
                @Override
                public Gson getGson() {
                    return null;
                }
            };
            // registerDelayedTask stores its first argument as a Runnable in delayed instead of
            // scheduling it; every other ticker method falls back to fake's defaults.
            ModelRunnable ticker = fake(ModelRunnable.class, Map.of("registerDelayedTask", a -> delayed.add((Runnable) a[0])));
            ModelEngineAPI.api.setModelManager(fake(ModelManager.class, Map.of("getModelTicker", a -> ticker)));
            ConfigManager config = new ConfigManager();
            config.item = Material.LEATHER_HORSE_ARMOR;
            config.movementResolution = 0.001;
            ModelEngineAPI.api.setConfigManager(config);
            this.nms = nms;
            steve = server.join("steve");
            nms.injectPlayer(steve);
            zombie = server.spawn(EntityType.ZOMBIE, new Location(server.getWorld(), 5, 64, 5));
            // One tick lets the server's tracker pick up the player for the zombie, so the wrapped
            // range manager lists it.
            server.tick(1);
            WrapperRangeManager range = nms.wrapRangeManager(server.getWorld(), zombie.getEntityId());
            // Health and max health must be answered, because fake gives null to every unanswered
            // non-boolean method.
            BaseEntity<?> base = fake(BaseEntity.class, Map.of("getHealth", a -> 20.0, "getMaxHealth", a -> 20.0));
            // getPlayerInRange asks the range manager on every call, so it reflects the tracker's
            // set at that moment, not a copy made during setup.
            ModeledEntity modeled = fake(ModeledEntity.class, Map.of("getPlayerInRange", a -> range.getPlayerInRange(), "getEntity", a -> base));
            ActiveModel active = fake(ActiveModel.class, Map.of("getModeledEntity", a -> modeled));
            // The part reaches the player list through getActiveModel, getModeledEntity and
            // getPlayerInRange, each answered by the proxy built just above it.
            part = fake(PartEntity.class, Map.of("getActiveModel", a -> active));
        }
    }

    private static List<String> printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Auto-flush makes each println reach the buffer at once.
        System.setOut(new PrintStream(printed, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        // Splits on line terminators; with nothing printed the list is empty, which the no-packet
        // tests compare against List.of().
        return printed.toString().lines().toList();
    }

    /** The program's own model, manager and ticker classes live in the plug-in module: these answer only what the job asks. */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Lookup is by method name only, so overloads share one answer, and args is null for
            // methods without parameters.
            Function<Object[], Object> answer = answers.get(method.getName());
            if (answer != null)
                return answer.apply(args);
            // An unanswered method returns false if it returns a primitive boolean and null
            // otherwise; a null for another primitive return type makes the proxy call throw
            // NullPointerException, so such methods must be in the map.
            return method.getReturnType() == boolean.class ? false : null;
        });
    }
}
