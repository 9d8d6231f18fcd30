package com.elbenia.skein.core;

import java.util.List;

/** Shared state for Create compatibility. */
public final class CreateCompat {
    private CreateCompat() {
    }

    /**
     * A shared monitor; only its identity matters.
     */
    public static final Object LOCK = new Object();

    /** The monitor that Create's frequency factory runs under; only its identity matters. */
    public static final Object FREQUENCY_LOCK = new Object();

    /** Create registry ids treated as long-reach. */
    public static final List<String> LONG_REACH = List.of(
        "create:display_link",
        "create:redstone_link",
        "create:factory_panel",
        "create:packager",
        "create:repackager",
        "create:packager_link",
        "create:stock_ticker",
        "create:redstone_requester");
}
