package com.elbenia.skein.core;

public final class Grid {

  static final long NO_CELL = Long.MIN_VALUE;

  private final int regionBlocks;
  private final int margin;
  private final int offsets;
  private final int step;
  private final double wideAdmit;

  public Grid(int regionBlocks, int margin) {
    // Example: region 96 with margin 16 admits up to 96 - 32 = 64 blocks wide.
    this(regionBlocks, margin, 2, regionBlocks - 2.0 * margin);
  }

  public Grid(int regionBlocks, int margin, int offsets) {
    this(regionBlocks, margin, offsets, regionBlocks - 2.0 * margin);
  }

  private Grid(int regionBlocks, int margin, int offsets, double wideAdmit) {
    // Offsets are kept to 2 or 3, so the offset always fits in the two low bits of locate's
    // result.
    if (offsets < 2 || offsets > 3) throw new IllegalArgumentException("offsets " + offsets);
    this.regionBlocks = regionBlocks;
    this.margin = margin;
    this.offsets = offsets;
    // Integer division: 96 / 3 = 32, while 100 / 3 = 33 leaves one block unused.
    this.step = regionBlocks / offsets;
    this.wideAdmit = wideAdmit;
  }

  /**
   * A three-offset grid with the base's margin and wide-admit limit, its region the smallest
   * multiple of 48 blocks that is at least three margins. {@code null} when the base is not a
   * two-offset grid or that region would not be smaller than the base's.
   */
  public static Grid fine(Grid base) {
    if (base.offsets != 2) return null;
    // Rounds three margins up to a multiple of 48: margin 20 gives 60, then 96; margin 16 gives
    // exactly 48.
    int blocks = 48 * (int) Math.ceil(3.0 * base.margin / 48.0);
    if (blocks >= base.regionBlocks) return null;
    return new Grid(blocks, base.margin, 3, base.wideAdmit);
  }

  public int regionBlocks() {
    return regionBlocks;
  }

  public int margin() {
    return margin;
  }

  public int offsets() {
    return offsets;
  }

  public int passes() {
    return offsets * offsets;
  }

  double wideAdmit() {
    return wideAdmit;
  }

  public int axis(double min, double max) {
    long c = locate(min, max);
    // The low two bits of the located value are the offset.
    return c == NO_CELL ? -1 : (int) (c & 3);
  }

  /**
   * Tries offsets in order and returns the first whose cell holds [min, max] with at least margin
   * blocks free on both sides. The cell is packed as cell << 2 | offset, which can never equal
   * NO_CELL.
   */
  long locate(double min, double max) {
    for (int offset = 0; offset < offsets; offset++) {
      // Floored, like cell(): truncation would fuse cells -1 and 0.
      double m = min - offset * step;
      double cell = Math.floor(m / regionBlocks);
      double inCell = m - cell * regionBlocks;
      // Example: region 64, margin 8, offset 0, min 10, max 50 → cell 0, 10 ≥ 8 and 64 - 50 = 14 ≥
      // 8, so 0 is returned.
      if (inCell >= margin && cell * regionBlocks + regionBlocks - (max - offset * step) >= margin)
        return ((long) (int) cell << 2) | offset;
    }
    return NO_CELL;
  }

  public int cell(double min, int axis) {
    return (int) Math.floor((min - axis * step) / regionBlocks);
  }

  public int pass(int axisX, int axisZ) {
    // With both axes in 0..offsets-1 the result is in 0..passes()-1. Example: offsets 3, x 2, z 1
    // gives 5.
    return axisX + axisZ * offsets;
  }
}
