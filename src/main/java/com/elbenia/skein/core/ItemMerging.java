package com.elbenia.skein.core;

import com.elbenia.skein.Skein;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;

/**
 * How far dropped items will merge with others, read by reflection from Get It Together, Drops!
 * and Staaaaaaaaaaaack when either is present.
 */
public final class ItemMerging {

  private ItemMerging() {}

  /** Largest merge distances over whatever is present; zero means vanilla's range. */
  private static volatile double horizontal;

  private static volatile double vertical;

  /** The config fields and getters of the two mods, or {@code null} where a mod is absent. */
  private static final class Reflect {
    static final Field GITD_RADIUS;
    static final Field GITD_CHECK_Y;

    static final Field STXCK_CONFIG;
    static final Method STXCK_HORIZONTAL;
    static final Method STXCK_VERTICAL;

    static {
      Field radius = null;
      Field checkY = null;
      try {
        // Throwable is caught so a missing class and a linkage failure alike leave both fields
        // null.
        Class<?> cfg =
            Class.forName(
                "bl4ckscor3.mod.getittogetherdrops.GetItTogetherDropsConfig",
                true,
                ItemMerging.class.getClassLoader());
        radius = cfg.getField("radius");
        checkY = cfg.getField("checkY");
      } catch (Throwable absent) {
        radius = null;
        checkY = null;
      }
      GITD_RADIUS = radius;
      GITD_CHECK_Y = checkY;

      Field stxckConfig = null;
      Method horizontalGetter = null;
      Method verticalGetter = null;
      try {
        Class<?> stxck =
            Class.forName(
                "me.frankv.staaaaaaaaaaaack.Stxck",
                true,
                ItemMerging.class.getClassLoader());
        stxckConfig = stxck.getField("commonConfig");
        horizontalGetter =
            stxckConfig
                .getType()
                .getMethod("getMaxMergeDistanceHorizontal");
        verticalGetter =
            stxckConfig
                .getType()
                .getMethod("getMaxMergeDistanceVertical");
      } catch (Throwable absent) {
        stxckConfig = null;
      }
      STXCK_CONFIG = stxckConfig;
      STXCK_HORIZONTAL = horizontalGetter;
      STXCK_VERTICAL = verticalGetter;

      if (GITD_RADIUS != null || STXCK_CONFIG != null) {
        Skein.LOGGER.info(
            "Skein: {} widens how far dropped items merge; their reach in parallel passes follows its setting",
            GITD_RADIUS != null && STXCK_CONFIG != null
                ? "Get It Together, Drops! and Staaaaaaaaaaaack"
                : GITD_RADIUS != null ? "Get It Together, Drops!" : "Staaaaaaaaaaaack");
      }
    }
  }

  /** Reads the merge distances of whichever of the mods are present now. */
  public static void refresh() {
    double h = 0;
    double v = 0;

    try {
      if (Reflect.GITD_RADIUS != null) {
        double radius = Reflect.GITD_RADIUS.getDouble(null);
        h = Math.max(h, radius);
        // The vertical distance only widens when that mod checks Y.
        if (Reflect.GITD_CHECK_Y.getBoolean(null))
          v = Math.max(v, radius);
      }
    } catch (Throwable x) {
    }

    try {
      // A config object that is still null is skipped as if the mod were absent.
      var cfg = Reflect.STXCK_CONFIG == null ? null : Reflect.STXCK_CONFIG.get(null);
      if (cfg != null) {
        h = Math.max(h, ((Number) Reflect.STXCK_HORIZONTAL.invoke(cfg)).doubleValue());
        v = Math.max(v, ((Number) Reflect.STXCK_VERTICAL.invoke(cfg)).doubleValue());
      }
    } catch (Throwable x) {
    }

    horizontal = finite(h);
    vertical = finite(v);
  }

  private static double finite(double r) {
    // NaN, infinities, negatives and zero all become 0, meaning vanilla's range.
    return Double.isFinite(r) && r > 0 ? r : 0;
  }

  /** Extra reach, in blocks, an item needs for the widened merge; {@code 0} under vanilla's range. */
  public static double reach(Entity item) {
    double h = horizontal;
    double v = vertical;
    if (h <= 0 && v <= 0) return 0;
    // Example: horizontal 2 and width 0.25 give 2.25; vertical 1 and height 0.25 give 1.25; the
    // reach is 2.25.
    return Math.max(h + item.getBbWidth(), v + item.getBbHeight());
  }
}
