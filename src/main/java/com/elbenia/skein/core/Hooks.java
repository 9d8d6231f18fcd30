package com.elbenia.skein.core;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.ClassInfo;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.ext.Extensions;
import org.spongepowered.asm.mixin.transformer.ext.IExtension;
import org.spongepowered.asm.mixin.transformer.ext.ITargetClassContext;

/**
 * <p>A check that Skein's Mixins still reach the code they are meant to change.</p>
 *
 * <p>A hook that did not land switches off the features behind it, and is reported, so the
 * server stays correct and says why.</p>
 *
 * <h2>How it works</h2>
 *
 * <p>A Mixin application extension is told after each target class has been transformed, and
 * the class's final node is then searched for a method that still calls the handler (or the
 * name Mixin merged it under). Where the extension cannot be registered, the remaining targets
 * are checked from {@link #loadTargets}.</p>
 */
public final class Hooks {

	private Hooks() {
	}

	private static final Logger LOGGER = LoggerFactory.getLogger("com.elbenia.skein.Skein");

	/** The features a missing hook can switch off. */
	public enum Feature {
		CORE("all of Skein"),
		DIMENSIONS("dimension threading"),
		SCHEDULED_TICKS("parallel scheduled ticks"),
		RANDOM_TICKS("parallel random ticks"),
		SPAWNING("parallel spawning"),
		ENTITIES("parallel entities"),
		BLOCK_ENTITIES("parallel block entities"),
		EXPLOSIONS("explosion optimisations"),
		EXPLOSION_RAYS("explosion rays on the pool"),
		ENTITY_TRACKING("entity tracking optimisations"),
		PROJECTILE_QUERIES("projectile query shortcuts"),
		COLLISION_QUERIES("entity collision shortcuts"),
		CHUNK_SCAN("parallel chunk walks"),
		PISTON_PUSHES("parallel piston pushes"),
		PARALLEL_SAVING("parallel autosave"),
		LOOKUP_TICKETS("one-shot lookup tickets"),
		/** Switches off every feature in {@link #IN_LEVEL_MEMBERS} at once. */
		IN_LEVEL("every in-level feature");

		private final String label;

		Feature(String label) {
			this.label = label;
		}

		public String label() {
			return label;
		}
	}

	/** The features that {@link Feature#IN_LEVEL} switches off along with it. */
	private static final Set<Feature> IN_LEVEL_MEMBERS = Collections.unmodifiableSet(EnumSet.of(
		Feature.SCHEDULED_TICKS, Feature.RANDOM_TICKS, Feature.SPAWNING, Feature.ENTITIES, Feature.BLOCK_ENTITIES,
		Feature.EXPLOSIONS, Feature.EXPLOSION_RAYS, Feature.ENTITY_TRACKING, Feature.PROJECTILE_QUERIES,
		Feature.CHUNK_SCAN, Feature.PISTON_PUSHES));

	/**
	 * One check that found nothing there.
	 *
	 * @param yielded true when the hook did land, but another mod also changes the code this
	 *                hook takes over, and Skein leaves it to them.
	 */
	public record Missing(String mixin, String handler, String target, String method,
						  Set<Feature> features, Set<String> otherMixins, boolean yielded) {

		Missing(String mixin, String handler, String target, String method,
				Set<Feature> features, Set<String> otherMixins) {
			this(mixin, handler, target, method, features, otherMixins, false);
		}

		public String describe() {
			return simpleName(mixin) + "." + handler + " in " + simpleName(target) + "." + method
				+ (otherMixins.isEmpty() ? "" : " (also changed by " + otherMixins + ")");
		}
	}

	/** Descriptors of the injector annotations whose targets are checked. */
	private static final Set<String> INJECTORS = Set.of(
		"Lorg/spongepowered/asm/mixin/injection/Inject;",
		"Lorg/spongepowered/asm/mixin/injection/Redirect;",
		"Lorg/spongepowered/asm/mixin/injection/ModifyArg;",
		"Lorg/spongepowered/asm/mixin/injection/ModifyArgs;",
		"Lorg/spongepowered/asm/mixin/injection/ModifyVariable;",
		"Lorg/spongepowered/asm/mixin/injection/ModifyConstant;",
		"Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;",
		"Lcom/llamalad7/mixinextras/injector/wrapmethod/WrapMethod;",
		"Lcom/llamalad7/mixinextras/injector/WrapWithCondition;",
		"Lcom/llamalad7/mixinextras/injector/v2/WrapWithCondition;",
		"Lcom/llamalad7/mixinextras/injector/ModifyExpressionValue;",
		"Lcom/llamalad7/mixinextras/injector/ModifyReturnValue;",
		"Lcom/llamalad7/mixinextras/injector/ModifyReceiver;");

	private static final String HOOK_FOR = Type.getDescriptor(HookFor.class);

	/** Every class Skein means to transform, from the mixin list. */
	private static final Set<String> expected = new LinkedHashSet<>();

	/** Classes that have been checked. */
	private static final Set<String> checkedTargets = new HashSet<>();

	/** Mixins applied but not yet checked, keyed by target. */
	private static final Map<String, List<Pending>> pending = new HashMap<>();

	private record Pending(ClassNode node, String mixin, IMixinInfo info) {
	}

	/** Whether registering the extension has been attempted. */
	private static boolean installAttempted;

	/** What Skein has not been able to verify, for the commands and the startup summary. */
	private static final List<Missing> missing = new ArrayList<>();

	/** How many hooks were checked, for the startup summary. */
	private static int verified;

	/** The current switches, swapped rather than edited so they can be read without a lock. */
	private static volatile Set<Feature> blocked = Collections.unmodifiableSet(EnumSet.noneOf(Feature.class));

	/** Called when {@link #blocked} changes. */
	private static volatile Runnable onChange;

	/** Whether a feature is allowed to run. */
	public static boolean allows(Feature feature) {
		// Read the volatile field once, so every test below sees the same snapshot even if
		// record() swaps it meanwhile.
		Set<Feature> off = blocked;
		if (off.isEmpty()) {
			return true;
		}

		// CORE blocks everything and IN_LEVEL blocks each member of IN_LEVEL_MEMBERS. DIMENSIONS,
		// COLLISION_QUERIES and PARALLEL_SAVING are not members, so only their own switch or CORE
		// turns them off.
		return !off.contains(Feature.CORE) && !off.contains(feature)
			&& !(off.contains(Feature.IN_LEVEL) && IN_LEVEL_MEMBERS.contains(feature));
	}

	/** Every switch currently off, for the commands and the startup line. */
	public static Set<Feature> blocked() {
		return blocked;
	}

	public static synchronized List<Missing> missing() {
		return List.copyOf(missing);
	}

	/**
	 * Whether every hook of the named handler landed. Hooks that yielded to another mod
	 * count as landed.
	 */
	public static synchronized boolean landed(String handler) {
		for (Missing hook : missing) {
			if (!hook.yielded() && hook.handler().equals(handler)) {
				return false;
			}
		}

		return true;
	}

	/** How many hooks were checked. */
	public static synchronized int verified() {
		return verified;
	}

	/** Sets the listener run when the switches change. */
	public static void onChange(Runnable listener) {
		onChange = listener;
	}

	/** Register target classes Skein will transform. Safe to call repeatedly. */
	public static synchronized void expect(Collection<String> targets) {
		for (String target : targets) {
			expected.add(target.replace('/', '.'));
		}
	}

	/** Read every named Mixin's annotations and add its targets to the expected set. */
	public static void expectMixins(String mixinPackage, Collection<String> mixins) {
		List<String> targets = new ArrayList<>();
		for (String mixin : mixins) {
			ClassNode node = readClass(mixinPackage + "." + mixin);
			if (node == null || node.invisibleAnnotations == null) {
				continue;
			}

			for (AnnotationNode annotation : node.invisibleAnnotations) {
				if (!"Lorg/spongepowered/asm/mixin/Mixin;".equals(annotation.desc) || annotation.values == null) {
					continue;
				}

				// ASM keeps annotation values as a flat list of alternating names and values,
				// hence the step of two.
				for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
					if (!(annotation.values.get(i + 1) instanceof List<?> list)) {
						continue;
					}

					for (Object value : list) {
						// Class literals give Types. Strings count only under the "targets" key.
						if (value instanceof Type type) {
							targets.add(type.getClassName());
						} else if (value instanceof String name && "targets".equals(annotation.values.get(i))) {
							targets.add(name);
						}
					}
				}
			}
		}

		expect(targets);
	}

	/**
	 * Called by the mixin plugin once a Mixin has applied to a class. The check is filed away
	 * until the whole application to that class has finished.
	 */
	public static void applied(String targetClassName, ClassNode target, String mixinClassName, IMixinInfo info) {
		boolean install;
		// Queue the check and claim the install flag under one lock. The install itself runs
		// outside the lock, and only the first caller runs it.
		synchronized (Hooks.class) {
			pending.computeIfAbsent(targetClassName, ignored -> new ArrayList<>())
				.add(new Pending(target, mixinClassName, info));
			install = !installAttempted;
			if (install) {
				installAttempted = true;
			}
		}

		if (install) {
			install();
		}
	}

	private static void install() {
		try {
			MixinEnvironment environment = MixinEnvironment.getCurrentEnvironment();
			if (environment.getActiveTransformer() instanceof IMixinTransformer transformer
				&& transformer.getExtensions() instanceof Extensions extensions) {
				extensions.add(new Check());
				// Re-select the active extensions so the one just added is consulted.
				extensions.select(environment);
				return;
			}

			// Without the extension, pending checks are only run by loadTargets() through
			// finishAll().
			LOGGER.warn("Skein: no Mixin extension registry; hooks will be checked when the server starts");
		} catch (Throwable unavailable) {
			LOGGER.warn("Skein: could not register the hook check; hooks will be checked when the server starts", unavailable);
		}
	}

	private static final class Check implements IExtension {
		@Override
		public boolean checkActive(MixinEnvironment environment) {
			return true;
		}

		@Override
		public void preApply(ITargetClassContext context) {
		}

		@Override
		public void postApply(ITargetClassContext context) {
			finish(context.getClassInfo().getClassName(), context.getClassNode());
		}

		@Override
		public void export(MixinEnvironment env, String name, boolean force, ClassNode classNode) {
		}
	}

	private static void finish(String targetClassName, ClassNode finished) {
		// Pending entries are keyed by dotted names, and the class info may give a slash-separated
		// name.
		String target = targetClassName.replace('/', '.');
		List<Pending> mixins;
		synchronized (Hooks.class) {
			// Removing under the lock means each target's pending list is verified once, even if
			// postApply and finishAll() reach the same class.
			mixins = pending.remove(target);
		}

		if (mixins == null) {
			return;
		}

		for (Pending mixin : mixins) {
			try {
				// A null node comes from finishAll(). The node captured when the Mixin applied is
				// then used instead.
				verify(target, finished != null ? finished : mixin.node(), mixin.mixin(), mixin.info());
			} catch (Throwable unexpected) {
				// A hook that cannot be checked is treated as missing.
				unverifiable(targetClassName, mixin.mixin(), unexpected);
			}
		}
	}

	/**
	 * Check whatever Mixin never reported as finished, against the node seen when each
	 * Mixin applied.
	 */
	private static void finishAll() {
		List<String> left;
		synchronized (Hooks.class) {
			// Copy the keys, because finish() removes entries from pending.
			left = new ArrayList<>(pending.keySet());
		}

		for (String target : left) {
			finish(target, null);
		}
	}

	private static void verify(String targetClassName, ClassNode target, String mixinClassName, IMixinInfo info) {
		ClassNode mixin = mixinNode(mixinClassName, info);
		Set<Missing> lost = new LinkedHashSet<>();
		int checked = 0;

		if (mixin == null) {
			// Without the mixin class nothing can be checked, so all of Skein is off.
			lost.add(new Missing(mixinClassName, "*", targetClassName, "*", EnumSet.of(Feature.CORE), Set.of()));
		} else {
			// The mixin class's own HookFor sets the default. Without one, a lost hook switches
			// off all of Skein.
			Set<Feature> classDefault = features(mixin.invisibleAnnotations, EnumSet.of(Feature.CORE));

			Set<String> others = null;
			for (MethodNode handler : mixin.methods) {
				AnnotationNode injector = injector(handler);
				if (injector == null) {
					continue;
				}

				checked++;
				// A handler's HookFor overrides the class default. An empty set marks the hook as
				// optional.
				Set<Feature> features = features(handler.invisibleAnnotations, classDefault);
				Set<String> merged = mergedNames(target, handler.name);

				List<String> selectors = stringList(injector, "method");
				if (selectors.isEmpty()) {
					// A handler with no method value is still checked once and reported under "?".
					selectors = List.of("?");
				}

				String until = yieldsUntil(handler.invisibleAnnotations);
				// When no yields are named, yielding switches off the same features as a missing
				// hook.
				Set<Feature> yields = yields(handler.invisibleAnnotations, features);

				for (String selector : selectors) {
					warnIfAmbiguous(target, mixinClassName, handler.name, selector);
					if (!landed(target, selector, merged)) {
						if (others == null) {
							// Looked up at most once per mixin, and only when something is
							// missing.
							others = otherMixins(targetClassName, info);
						}
						lost.add(new Missing(mixinClassName, handler.name, targetClassName, selector, features, others));
						continue;
					}

					if (until == null) {
						continue;
					}

					Set<String> sharing = sharedStretch(target, selector, merged, mergedNames(target, until));
					if (yields.contains(Feature.EXPLOSION_RAYS)) {
						// Carpet's block damage redirects do not count as sharing the stretch.
						sharing.removeIf(CarpetCompat::isBlockDamageRedirect);
					}

					// A yielded entry switches off its features even though the hook landed.
					if (!sharing.isEmpty()) {
						// Another mod changes the same stretch; Skein leaves it to them.
						lost.add(new Missing(mixinClassName, handler.name, targetClassName, selector, yields,
							sharing, true));
					}
				}
			}
		}

		// Recorded even when nothing was checked, so the class counts as checked.
		record(targetClassName, checked, lost);
	}

	/** Record a Mixin that could not be checked, as missing with all of Skein off. */
	public static void unverifiable(String targetClassName, String mixinClassName, Throwable why) {
		LOGGER.error("Skein: could not check {} against {}; treating it as missing",
			mixinClassName, targetClassName, why);
		record(targetClassName, 0,
			Set.of(new Missing(mixinClassName, "*", targetClassName, "*", EnumSet.of(Feature.CORE), Set.of())));
	}

	/** Store one finished check, and switch off anything that did not verify. */
	private static void record(String targetClassName, int checked, Set<Missing> lost) {
		Runnable listener;
		synchronized (Hooks.class) {
			// Mark the class as checked before the early return, so loadTargets() skips it even
			// when nothing was lost.
			checkedTargets.add(targetClassName);
			verified += checked;

			if (lost.isEmpty()) {
				return;
			}

			missing.addAll(lost);
			// EnumSet.copyOf on a plain collection throws when that collection is empty, and
			// blocked is an unmodifiable wrapper rather than an EnumSet, so the empty case needs
			// its own branch.
			EnumSet<Feature> off = blocked.isEmpty() ? EnumSet.noneOf(Feature.class) : EnumSet.copyOf(blocked);
			for (Missing hook : lost) {
				off.addAll(hook.features());
			}

			// Publish a new set instead of editing the old one, so allows() never sees a
			// half-updated set.
			blocked = Collections.unmodifiableSet(off);
			// The listener is read under the lock but run after leaving it, so a listener that
			// calls back into the synchronized accessors cannot deadlock.
			listener = onChange;
		}

		for (Missing hook : lost) {
			if (hook.yielded()) {
				LOGGER.info("Skein: another mod also changes the code {} takes over, so Skein"
					+ " leaves it to them and switches off: {}", hook.describe(), labels(hook.features()));
				continue;
			}

			// A hook with no features is optional. Yielded hooks were already handled above,
			// whatever their features.
			if (hook.features().isEmpty()) {
				// An optional hook.
				LOGGER.info("Skein: optional hook {} was not applied; that optimisation is off", hook.describe());
				continue;
			}

			LOGGER.warn("Skein: hook {} was not applied, most likely because another mod rewrote that"
				+ " method. Switching off: {}", hook.describe(), labels(hook.features()));
		}

		if (listener != null) {
			listener.run();
		}
	}

	/**
	 * Load the expected mixin targets that have not been checked yet, then check whatever is
	 * still pending. Targets that cannot be loaded are logged at debug level.
	 */
	public static void loadTargets(ClassLoader loader) {
		List<String> toLoad;
		synchronized (Hooks.class) {
			toLoad = new ArrayList<>(expected);
			// Skip targets already checked or still waiting for finish().
			toLoad.removeAll(checkedTargets);
			toLoad.removeAll(pending.keySet());
		}

		for (String name : toLoad) {
			try {
				// Loading without initialising is what makes the transformer process the class and
				// report it through applied().
				Class.forName(name, false, loader);
			} catch (Throwable notLoadable) {
				LOGGER.debug("Skein: could not load mixin target {} ahead of time", name, notLoadable);
			}
		}

		// Anything applied but never finished by the extension is checked here.
		finishAll();
	}

	public static String summary() {
		Set<Feature> off = blocked;
		List<Missing> lost = missing();
		long yielded = lost.stream().filter(Missing::yielded).count();
		long required = lost.stream().filter(hook -> !hook.yielded() && !hook.features().isEmpty()).count();
		// Optional means not yielded and with an empty feature set.
		long optional = lost.size() - yielded - required;

		String line = verified() + " hooks checked, " + required + " missing";
		if (optional > 0) {
			line += ", " + optional + " optional not applied";
		}

		if (yielded > 0) {
			line += ", " + yielded + " left to other mods";
		}

		return off.isEmpty() ? line : line + "; switched off: " + labels(off);
	}

	public static String labels(Set<Feature> features) {
		List<String> labels = new ArrayList<>();
		for (Feature feature : features) {
			labels.add(feature.label());
		}

		return String.join(", ", labels);
	}

	/**
	 * The mixin class as compiled, read off the classpath by name first, and via the info
	 * only when that fails.
	 */
	private static ClassNode mixinNode(String mixinClassName, IMixinInfo info) {
		ClassNode compiled = readClass(mixinClassName);
		if (compiled != null) {
			return compiled;
		}

		try {
			// Only annotations and method headers are read, so code and frames are skipped.
			ClassNode node = info.getClassNode(ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES);
			return node == null || node.methods == null ? null : node;
		} catch (Throwable unavailable) {
			return null;
		}
	}

	private static ClassNode readClass(String className) {
		String resource = className.replace('.', '/') + ".class";
		try (InputStream in = Hooks.class.getClassLoader().getResourceAsStream(resource)) {
			if (in == null) {
				return null;
			}

			ClassNode node = new ClassNode();
			new ClassReader(in).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES);
			return node;
		} catch (Throwable unreadable) {
			return null;
		}
	}

	/** The injector on a handler, however many wrappers it is under. */
	private static AnnotationNode injector(MethodNode method) {
		// Visible annotations first, then invisible ones.
		AnnotationNode found = injector(method.visibleAnnotations);
		return found != null ? found : injector(method.invisibleAnnotations);
	}

	private static AnnotationNode injector(List<AnnotationNode> annotations) {
		if (annotations == null) {
			return null;
		}

		for (AnnotationNode annotation : annotations) {
			AnnotationNode unwrapped = unwrap(annotation);
			if (INJECTORS.contains(unwrapped.desc)) {
				return unwrapped;
			}
		}

		return null;
	}

	/** Follow a MixinExtras wrapper's {@code original} value to the injector underneath. */
	private static AnnotationNode unwrap(AnnotationNode annotation) {
		// Follows at most four "original" links, and stops at the first recognised injector or
		// non-MixinExtras annotation.
		for (int depth = 0; depth < 4 && annotation.desc.startsWith("Lcom/llamalad7/mixinextras/") && !INJECTORS.contains(annotation.desc); depth++) {
			if (annotation.values == null) {
				return annotation;
			}

			AnnotationNode inner = null;
			for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
				// If "original" appears more than once, the last one wins.
				if ("original".equals(annotation.values.get(i)) && annotation.values.get(i + 1) instanceof AnnotationNode original) {
					inner = original;
				}
			}

			if (inner == null) {
				return annotation;
			}

			annotation = inner;
		}

		return annotation;
	}

	private static Set<Feature> features(List<AnnotationNode> annotations, Set<Feature> fallback) {
		if (annotations == null) {
			return fallback;
		}

		for (AnnotationNode annotation : annotations) {
			if (!HOOK_FOR.equals(annotation.desc)) {
				continue;
			}

			// An empty set is meaningful (an optional hook) and differs from the absence of
			// the annotation, which falls back to the default.
			EnumSet<Feature> features = EnumSet.noneOf(Feature.class);
			if (annotation.values != null) {
				for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
					if ("value".equals(annotation.values.get(i)) && annotation.values.get(i + 1) instanceof List<?> list) {
						for (Object value : list) {
							// ASM stores an enum value as {descriptor, constant name}. An unknown
							// name makes valueOf throw, and the catch in finish() then records the
							// mixin as unverifiable.
							if (value instanceof String[] pair && pair.length == 2) {
								features.add(Feature.valueOf(pair[1]));
							}
						}
					}
				}
			}

			return features;
		}

		return fallback;
	}

	/** The features a hook gives up when it yields, or the fallback when it names none. */
	private static Set<Feature> yields(List<AnnotationNode> annotations, Set<Feature> fallback) {
		if (annotations == null) {
			return fallback;
		}

		for (AnnotationNode annotation : annotations) {
			if (!HOOK_FOR.equals(annotation.desc) || annotation.values == null) {
				continue;
			}

			for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
				// An empty yields list is treated as absent and falls back.
				if ("yields".equals(annotation.values.get(i)) && annotation.values.get(i + 1) instanceof List<?> list && !list.isEmpty()) {
					EnumSet<Feature> features = EnumSet.noneOf(Feature.class);
					for (Object value : list) {
						if (value instanceof String[] pair && pair.length == 2) {
							features.add(Feature.valueOf(pair[1]));
						}
					}

					return features;
				}
			}
		}

		return fallback;
	}

	/** The handler that closes the stretch a hook yields, or null. */
	private static String yieldsUntil(List<AnnotationNode> annotations) {
		if (annotations == null) {
			return null;
		}

		for (AnnotationNode annotation : annotations) {
			if (HOOK_FOR.equals(annotation.desc)) {
				List<String> until = stringList(annotation, "yieldsUntil");
				// An empty string means no closing handler.
				return until.isEmpty() || until.getFirst().isEmpty() ? null : until.getFirst();
			}
		}

		return null;
	}

	/** Mixin's names for merged handlers, {@code prefix$id$handler}; group 1 is the handler's own name. */
	private static final Pattern HANDLER = Pattern.compile("^[A-Za-z]+\\$[a-z]+[0-9a-f]{3,}\\$(.+)$");

	/** The annotation Mixin leaves on merged methods. */
	private static final String MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";

	/**
	 * Other mixins' handlers found between the calls to {@code from} and {@code to} in the
	 * selected method, plus any foreign mixin that merged the method itself.
	 */
	private static Set<String> sharedStretch(ClassNode target, String selector, Set<String> from, Set<String> to) {
		Set<String> others = new TreeSet<>();

		Selector selected = Selector.of(selector);
		String desc = selected.desc();
		String wrapped = selected.wrapped();
		List<MethodNode> candidates = new ArrayList<>();
		boolean started = false;
		for (MethodNode method : target.methods) {
			// Wrapped copies are kept whatever their descriptor. Only the original name must match
			// the descriptor.
			if (!selected.names(method.name)) {
				continue;
			}

			if (desc != null && !method.name.startsWith(wrapped) && !desc.equals(method.desc)) {
				continue;
			}

			if (method.instructions != null) {
				candidates.add(method);
				// Once any candidate opens the stretch, candidates that do not open it are skipped
				// instead of scanned whole.
				started |= calls(method, target.name, from);
			}
		}

		for (MethodNode method : candidates) {
			String merger = mergedBy(method);
			// Only mergers outside Skein's own package count as sharing.
			if (merger != null && !merger.startsWith("com.elbenia.skein.")) {
				others.add(merger);
			}

			AbstractInsnNode[] insns = method.instructions.toArray();

			// The positions of the first opening call and the first closing call after it.
			int start = -1;
			int end = -1;
			for (int i = 0; i < insns.length; i++) {
				if (!(insns[i] instanceof MethodInsnNode call) || !call.owner.equals(target.name)) {
					continue;
				}

				// Start is the first opening call, and end is the first closing call after it.
				if (start < 0 && from.contains(call.name)) {
					start = i;
				} else if (start >= 0 && to.contains(call.name)) {
					end = i;
					break;
				}
			}

			if (start < 0) {
				// No candidate opens the stretch at all: every foreign handler in the method counts.
				if (!started) {
					for (AbstractInsnNode insn : insns) {
						foreignHandlers(target, insn, others, new HashSet<>());
					}
				}

				continue;
			}

			// Without a closing call the stretch runs to the end of the method.
			if (end < 0) {
				end = insns.length;
			} else {
				// Extend the stretch to the last jump back into it, so a loop around it is included.
				int last = end;
				// A later jump whose label lies inside (start, end] closes a loop around the
				// stretch. For example, with start 10, end 20 and a jump at 25 to instruction 12,
				// end becomes 25 and instructions 11 to 24 are scanned.
				for (int i = end + 1; i < insns.length; i++) {
					if (insns[i] instanceof JumpInsnNode jump
						&& method.instructions.indexOf(jump.label) > start && method.instructions.indexOf(jump.label) <= end) {
						last = i;
					}
				}

				end = last;
			}

			Set<String> seen = new HashSet<>();
			// Both the opening and the closing call are excluded.
			for (int i = start + 1; i < end; i++) {
				foreignHandlers(target, insns[i], others, seen);
			}
		}

		return others;
	}

	/** Other mixins' handlers an instruction reaches, named, following MixinExtras bridges. */
	private static void foreignHandlers(ClassNode target, AbstractInsnNode insn, Set<String> into, Set<String> seen) {
		List<String> names = new ArrayList<>();
		if (insn instanceof MethodInsnNode call && call.owner.equals(target.name)) {
			names.add(call.name);
		} else if (insn instanceof InvokeDynamicInsnNode indy && indy.bsmArgs != null) {
			for (Object arg : indy.bsmArgs) {
				if (arg instanceof Handle handle && handle.getOwner().equals(target.name)) {
					names.add(handle.getName());
				}
			}
		}

		for (String name : names) {
			if (isBridge(name)) {
				// seen stops bridges that reach each other from being walked again.
				if (!seen.add(name)) {
					continue;
				}

				for (MethodNode bridge : target.methods) {
					if (bridge.name.equals(name) && bridge.instructions != null) {
						for (AbstractInsnNode inner = bridge.instructions.getFirst(); inner != null; inner = inner.getNext()) {
							foreignHandlers(target, inner, into, seen);
						}
					}
				}

				continue;
			}

			Matcher handler = HANDLER.matcher(name);
			// For example, "handler$zza000$onTick" yields "onTick". Names whose handler part
			// starts with "skein$" are Skein's own and are ignored.
			if (handler.matches() && !handler.group(1).startsWith("skein$")) {
				into.add(handler.group(1));
			}
		}
	}

	/** Which mixin merged this method, from its MixinMerged annotation. */
	private static String mergedBy(MethodNode method) {
		for (List<AnnotationNode> list : Arrays.asList(method.visibleAnnotations, method.invisibleAnnotations)) {
			if (list == null) {
				continue;
			}

			for (AnnotationNode annotation : list) {
				if (MERGED.equals(annotation.desc)) {
					List<String> mixin = stringList(annotation, "mixin");
					// Only the first value of the annotation's "mixin" element is used.
					return mixin.isEmpty() ? null : mixin.getFirst();
				}
			}
		}

		return null;
	}

	/** A {@code String[]} annotation value, tolerant of the single-value shorthand. */
	private static List<String> stringList(AnnotationNode annotation, String key) {
		List<String> values = new ArrayList<>();
		if (annotation.values == null) {
			return values;
		}

		for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
			if (!key.equals(annotation.values.get(i))) {
				continue;
			}

			Object value = annotation.values.get(i + 1);
			if (value instanceof String single) {
				values.add(single);
			} else if (value instanceof List<?> list) {
				for (Object entry : list) {
					if (entry instanceof String string) {
						values.add(string);
					}
				}
			}
		}

		return values;
	}

	/** The names a handler has in the target: the name itself, or any name ending in {@code $handler}. */
	private static Set<String> mergedNames(ClassNode target, String handler) {
		Set<String> names = new HashSet<>();
		String suffix = "$" + handler;
		for (MethodNode method : target.methods) {
			// For example, handler "onTick" matches both "onTick" and "handler$zza000$onTick".
			if (!method.name.equals(handler) && !method.name.endsWith(suffix)) {
				continue;
			}
			names.add(method.name);
		}

		return names;
	}

	/** Warn when a selector without a descriptor matches several non-bridge methods. */
	private static void warnIfAmbiguous(ClassNode target, String mixin, String handler, String selector) {
		// Selectors with a descriptor or a wildcard are not checked.
		if (selector.indexOf('(') >= 0 || selector.endsWith("*")) {
			return;
		}

		int overloads = 0;
		for (MethodNode method : target.methods) {
			// Compiler bridge methods share the name and are not counted as overloads.
			if (method.name.equals(selector) && (method.access & Opcodes.ACC_BRIDGE) == 0) {
				overloads++;
			}
		}

		if (overloads > 1) {
			LOGGER.warn("Skein: {}.{} names {} without a descriptor, and {} has {} methods of that name;"
				+ " only the first is hooked", simpleName(mixin), handler, selector, simpleName(target.name.replace('/', '.')), overloads);
		}
	}

	/**
	 * An injector's method selector: the name, the descriptor or null, whether a trailing '*' made
	 * the name a prefix, and the prefix of MixinExtras' renamed originals of wrapped methods.
	 */
	private record Selector(String name, String desc, boolean prefix, String wrapped) {
		static Selector of(String selector) {
			String name = selector;
			String desc = null;

			// Drop an owner prefix, as in `Lowner;name(desc)`.
			int separator = name.indexOf(';');
			int paren = name.indexOf('(');
			// The owner is dropped only when the selector starts with 'L' and the ';' comes before
			// any '('. For example, "Lnet/x/Y;tick(Z)V" becomes name "tick" with descriptor "(Z)V".
			if (separator >= 0 && (paren < 0 || separator < paren) && name.startsWith("L")) {
				name = name.substring(separator + 1);
				paren = name.indexOf('(');
			}

			if (paren >= 0) {
				desc = name.substring(paren);
				name = name.substring(0, paren);
			}

			boolean prefix = name.endsWith("*");
			// A trailing '*' turns the name into a prefix, so "tick*" matches "tickChunks".
			if (prefix) {
				name = name.substring(0, name.length() - 1);
			}

			return new Selector(name, desc, prefix, name + "$mixinextras$wrapped$");
		}

		/** Whether a method of this name is selected, a wrapped copy included. */
		boolean names(String method) {
			return prefix ? method.startsWith(name) : method.equals(name) || method.startsWith(wrapped);
		}
	}

	/**
	 * Whether a method matching the selector, other than the handler itself, reaches one of
	 * the handler's merged names.
	 */
	private static boolean landed(ClassNode target, String selector, Set<String> merged) {
		// No merged handler in the target means the hook did not land.
		if (merged.isEmpty()) {
			return false;
		}

		Selector selected = Selector.of(selector);
		for (MethodNode method : target.methods) {
			// The handler's own methods are skipped, so a handler calling itself does not count as
			// landed.
			if (merged.contains(method.name)) {
				continue;
			}

			if (selected.names(method.name) && describes(selected.desc(), method, selected.wrapped())
				&& reaches(target, method, merged)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Whether the method matches the descriptor. A MixinExtras wrapped copy may carry extra
	 * parameters after the named ones.
	 */
	private static boolean describes(String desc, MethodNode method, String wrapped) {
		if (desc == null || desc.equals(method.desc)) {
			return true;
		}

		if (!method.name.startsWith(wrapped)) {
			return false;
		}

		Type named = Type.getMethodType(desc);
		Type actual = Type.getMethodType(method.desc);
		Type[] want = named.getArgumentTypes();
		Type[] have = actual.getArgumentTypes();

		// The return type and the named parameters must match in order. Extra trailing parameters
		// are allowed, so a selector "(I)V" accepts a wrapped copy with "(ILjava/lang/Object;)V".
		if (!named.getReturnType().equals(actual.getReturnType()) || have.length < want.length) {
			return false;
		}

		for (int i = 0; i < want.length; i++) {
			if (!want[i].equals(have[i])) {
				return false;
			}
		}

		return true;
	}

	/** Whether the method, or a MixinExtras bridge it reaches, calls one of the merged names. */
	private static boolean reaches(ClassNode target, MethodNode method, Set<String> merged) {
		ArrayDeque<MethodNode> queue = new ArrayDeque<>();
		Set<String> seen = new HashSet<>();
		queue.add(method);
		// Keyed by name plus descriptor so bridges calling each other do not loop.
		seen.add(method.name + method.desc);

		while (!queue.isEmpty()) {
			MethodNode current = queue.poll();
			if (calls(current, target.name, merged)) {
				return true;
			}

			for (String bridge : bridgesFrom(current, target.name)) {
				for (MethodNode candidate : target.methods) {
					if (candidate.name.equals(bridge) && seen.add(candidate.name + candidate.desc)) {
						queue.add(candidate);
					}
				}
			}
		}

		return false;
	}

	private static Set<String> bridgesFrom(MethodNode method, String owner) {
		Set<String> bridges = new HashSet<>();
		if (method.instructions == null) {
			return bridges;
		}

		for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
			if (insn instanceof MethodInsnNode call) {
				if (call.owner.equals(owner) && isBridge(call.name)) {
					bridges.add(call.name);
				}
			} else if (insn instanceof InvokeDynamicInsnNode indy && indy.bsmArgs != null) {
				for (Object arg : indy.bsmArgs) {
					if (arg instanceof Handle handle && handle.getOwner().equals(owner) && isBridge(handle.getName())) {
						bridges.add(handle.getName());
					}
				}
			}
		}

		return bridges;
	}

	/** Methods generated by MixinExtras. */
	private static boolean isBridge(String name) {
		return name.startsWith("mixinextras$") || name.contains("$mixinextras$");
	}

	private static boolean calls(MethodNode method, String owner, Set<String> merged) {
		if (method.instructions == null) {
			return false;
		}

		for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
			if (insn instanceof MethodInsnNode call) {
				if (call.owner.equals(owner) && merged.contains(call.name)) {
					return true;
				}
			} else if (insn instanceof InvokeDynamicInsnNode indy && indy.bsmArgs != null) {
				// Handlers can also be referenced from invokedynamic bootstrap arguments.
				for (Object arg : indy.bsmArgs) {
					if (arg instanceof Handle handle && handle.getOwner().equals(owner) && merged.contains(handle.getName())) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * The other Mixin configs that have applied to this class, for the warning, read from
	 * Mixin's own class metadata.
	 */
	private static Set<String> otherMixins(String targetClassName, IMixinInfo self) {
		Set<String> others = new TreeSet<>();
		try {
			ClassInfo info = ClassInfo.forName(targetClassName.replace('.', '/'));
			if (info == null) {
				return others;
			}

			for (IMixinInfo applied : info.getAppliedMixins()) {
				// Configs are compared by identity. Any config other than this mixin's own counts
				// as another mod.
				if (applied.getConfig() != self.getConfig()) {
					String source = applied.getConfig().getCleanSourceId();
					// The label is "source (config name)", or just the config name when there is
					// no source id.
					others.add(source != null && !source.isEmpty() ? source + " (" + applied.getConfig().getName() + ")" : applied.getConfig().getName());
				}
			}
		} catch (Throwable ignored) {
			// Only diagnostics; failures are ignored.
		}

		return others;
	}

	private static String simpleName(String className) {
		int dot = className.lastIndexOf('.');
		return dot < 0 ? className : className.substring(dot + 1);
	}
}
