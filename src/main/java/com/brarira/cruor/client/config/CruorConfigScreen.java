/*
 * Builds an in-game editor for the two Forge config specs: register installs a factory that
 * returns Home, and each of Home's two buttons opens a Page at the root of CruorClientConfig.SPEC
 * or CruorConfig.SPEC. A Page turns nested configs into buttons that open child Pages, and value
 * entries into rows whose edits gather in its pending map keyed by bare entry name. Text that
 * fails the entry's ValueSpec is tracked in invalid, and Done stays off while it is non-empty. On
 * Done, save parses, compares and sets only differing values, then calls spec.save once. String
 * lists are edited on a ListPage, which hands a copy back through a callback into the parent
 * Page's pending map.
 */
package com.brarira.cruor.client.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.CruorConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;

/**
 * The in-game config editor: a home screen with one button per spec (client
 * and common) opens a {@link Page} for it, a Page can drill into
 * sub-categories of its own, and string lists are edited on a {@link ListPage}.
 *
 * <p>Edits stay pending until "Done"; a number or text box holding an invalid
 * value shows red and keeps "Done" disabled, and saving writes back only the
 * values that actually changed, saving the spec only if any did.
 */
public final class CruorConfigScreen {

    /**
     * Widths used by every row: a Page row puts the control at LABEL_WIDTH (150) and reset at 150
     * + 130 + 10 = 290, so reset ends at 290 + 50 = 340, exactly ROW_WIDTH.
     */
    private static final int ROW_WIDTH = 340;
    private static final int LABEL_WIDTH = 150;
    private static final int CONTROL_WIDTH = 130;
    private static final int RESET_WIDTH = 50;

    /**
     * Holds only static members and nested screens, and nothing here creates an instance.
     */
    private CruorConfigScreen() {
    }

    /** Registers the editor as the mod's config screen. */
    public static void register() {
        // The factory ignores its minecraft argument and builds a fresh Home on each call, keeping
        // parent so Home's m_7379_ can hand it back to m_91152_.
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((minecraft, parent) -> new Home(parent)));
    }

    private static Component text(final String key, final String fallback, final Object... arguments) {
        return Component.m_264642_(key, fallback, arguments);
    }

    /** The spec's translation key if it resolves, else {@code cruor.configuration.<name>}, else the name itself. */
    private static Component label(final String translationKey, final String name) {
        // The spec's key is used only when it is non-null, non-empty and accepted by
        // I18n.m_118936_; otherwise the mod's key built from name is tried the same way.
        if (translationKey != null && !translationKey.isEmpty() && net.minecraft.client.resources.language.I18n.m_118936_(translationKey)) {
            return Component.m_237115_(translationKey);
        }
        if (net.minecraft.client.resources.language.I18n.m_118936_("cruor.configuration." + name)) {
            return Component.m_237115_("cruor.configuration." + name);
        }
        // Last resort: a readable form of the key itself.
        final String words = name.replace('_', ' ');
        // For name "drip_rate" this yields "Drip rate": underscores become spaces and only the
        // first character is upper-cased; an empty name gives an empty component.
        return Component.m_237113_(words.isEmpty() ? words : Character.toUpperCase(words.charAt(0)) + words.substring(1));
    }

    private static net.minecraft.client.gui.components.Tooltip tooltip(final String comment) {
        // Null or blank comments give null: valueRow then skips m_257544_, while sub-category and
        // Add buttons pass the null straight to m_257505_.
        return comment == null || comment.isBlank() ? null : net.minecraft.client.gui.components.Tooltip.m_257550_(Component.m_237113_(comment.trim()));
    }

    /**
     * Copies before adding so the caller's path, which a Page keeps and shares with its children,
     * is never altered; e.g. [] plus "blood" gives a new ["blood"].
     */
    private static List<String> append(final List<String> path, final String name) {
        final List<String> next = new ArrayList<>(path);
        next.add(name);
        return next;
    }

    /** The top-level hub: one button per spec (client settings, common settings). */
    private static final class Home extends Screen {
        private final Screen parent;

        Home(final Screen parent) {
            super(text("cruor.configuration.title", "Cruor Configuration"));
            this.parent = parent;
        }

        @Override
        protected void m_7856_() {
            // x is f_96543_ / 2 - 100, so each 200-wide button spans 100 either side of f_96543_ /
            // 2; with f_96543_ = 400, x is 100 and the buttons run from 100 to 300.
            final int x = this.f_96543_ / 2 - 100;
            final int y = this.f_96544_ / 4 + 24;
            this.addSection(x, y, CruorClientConfig.SPEC, text("cruor.configuration.ui.client", "Client Settings"), text("cruor.configuration.ui.client.tooltip", "How blood looks and sounds; yours alone."));
            this.addSection(x, y + 24, CruorConfig.SPEC, text("cruor.configuration.ui.common", "Common Settings"), text("cruor.configuration.ui.common.tooltip", "Settings for the server side of the mod."));
            this.m_142416_(net.minecraft.client.gui.components.Button.m_253074_(CommonComponents.f_130655_, button -> this.m_7379_()).m_252987_(x, this.f_96544_ - 27, 200, 20).m_253136_());
        }

        private void addSection(final int x, final int y, final ForgeConfigSpec spec, final Component name, final Component tip) {
            // Each click creates a new Page with an empty path, so the spec's root level is shown
            // and no pending edits carry over from an earlier visit.
            final net.minecraft.client.gui.components.Button button = this.m_142416_(net.minecraft.client.gui.components.Button.m_253074_(name, b -> this.f_96541_.m_91152_(new Page(this, name, spec, List.of()))).m_252987_(x, y, 200, 20).m_257505_(net.minecraft.client.gui.components.Tooltip.m_257550_(tip)).m_253136_());
            // The button's f_93623_ flag is set from spec.isLoaded(), so a section whose spec is
            // not loaded gets it false.
            button.f_93623_ = spec.isLoaded();
        }

        @Override
        public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
            this.m_280273_(graphics);
            graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 15, 0xFFFFFF);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public void m_7379_() {
            this.f_96541_.m_91152_(this.parent);
        }
    }

    /** The scrolling row list both the category page and the list page reuse. */
    private static final class Rows extends ContainerObjectSelectionList<Row> {
        Rows(final Minecraft minecraft, final int width, final int height) {
            // The superclass receives 32, height - 32 and 24; the title is drawn at y 15 and the
            // bottom buttons at height - 27, both outside the 32 to height - 32 range, and 24
            // leaves room for the 20-high widgets.
            super(minecraft, width, height, 32, height - 32, 24);
        }

        void add(final Row row) {
            this.m_7085_(row);
        }

        @Override
        public int m_5759_() {
            // Rows, whether on a Page or a ListPage, are laid out against this fixed 340 rather
            // than the screen width.
            return ROW_WIDTH;
        }

        @Override
        protected int m_5756_() {
            // 180 right of f_93388_ / 2: half of ROW_WIDTH plus 10, e.g. 380 when f_93388_ is 400.
            return this.f_93388_ / 2 + ROW_WIDTH / 2 + 10;
        }
    }

    /** Lays a row out from the left edge: label, then controls at fixed offsets. */
    private static class Row extends ContainerObjectSelectionList.Entry<Row> {
        private final Screen screen;
        private final Component label;
        private final String comment;
        private final List<net.minecraft.client.gui.components.AbstractWidget> widgets;
        /**
         * offsets[i] is the x offset of widgets.get(i) from the row's left edge, so offsets needs
         * at least as many entries as widgets; Page value rows pass 150 and 290.
         */
        private final int[] offsets;

        Row(final Screen screen, final Component label, final String comment, final List<net.minecraft.client.gui.components.AbstractWidget> widgets, final int... offsets) {
            this.screen = screen;
            this.label = label;
            this.comment = comment;
            this.widgets = widgets;
            this.offsets = offsets;
        }

        @Override
        public void m_6311_(final GuiGraphics graphics, final int index, final int top, final int left, final int width, final int height, final int mouseX, final int mouseY, final boolean hovering, final float partialTick) {
            final Minecraft minecraft = Minecraft.m_91087_();
            if (this.label != null) {
                // The label is passed through m_92854_ with LABEL_WIDTH - 4 = 146, leaving a gap
                // before the control column at 150.
                final String shown = minecraft.f_91062_.m_92854_(this.label, LABEL_WIDTH - 4).getString();
                graphics.m_280488_(minecraft.f_91062_, shown, left, top + 6, 0xFFFFFF);
                // The comment tooltip appears only while the row is hovered and mouseX is left of
                // left + 150, over the label column, leaving the control column to the control's
                // own tooltip; rows without a comment show none.
                if (hovering && mouseX < left + LABEL_WIDTH && this.comment != null && !this.comment.isBlank()) {
                    // The first line is the label in yellow, then the trimmed comment; each is
                    // wrapped at 260 by m_92923_ and the pieces are flattened into one list for
                    // the screen.
                    final List<Component> lines = new ArrayList<>();
                    lines.add(this.label.m_6881_().m_130940_(ChatFormatting.YELLOW));
                    lines.add(Component.m_237113_(this.comment.trim()));
                    this.screen.m_257959_(lines.stream().flatMap(line -> minecraft.f_91062_.m_92923_(line, 260).stream()).toList());
                }
            }
            for (int i = 0; i < this.widgets.size(); i++) {
                final net.minecraft.client.gui.components.AbstractWidget widget = this.widgets.get(i);
                // Positions are reassigned on every m_6311_ call from the left and top passed in,
                // which is why all widgets are built at 0, 0.
                widget.m_252865_(left + this.offsets[i]);
                widget.m_253211_(top);
                widget.m_88315_(graphics, mouseX, mouseY, partialTick);
            }
        }

        @Override
        public java.util.List<? extends net.minecraft.client.gui.components.events.GuiEventListener> m_6702_() {
            // Both child lists return the same widgets, so the label text itself takes no input.
            return this.widgets;
        }

        @Override
        public java.util.List<? extends net.minecraft.client.gui.narration.NarratableEntry> m_142437_() {
            return this.widgets;
        }
    }

    /**
     * One category page. {@code path} empty means the whole spec; deeper paths
     * are entered through this page's own sub-category buttons. Edits stay
     * pending, invalid number or text boxes show red and keep "Done" disabled,
     * and "Done" writes back only the values that changed.
     */
    private static final class Page extends Screen {
        private final Screen parent;
        private final ForgeConfigSpec spec;
        private final List<String> path;
        /**
         * Values are Boolean or Enum from cycle buttons, String from text boxes (numbers included)
         * and from number resets, and List<String> from ListPage. Bare names suffice because each
         * Page covers one level.
         */
        private final Map<String, Object> pending = new HashMap<>();
        /**
         * Names whose typed text fails valueSpec.test; m_86600_ enables done only while this is
         * empty.
         */
        private final Set<String> invalid = new HashSet<>();
        /**
         * Refilled on each m_7856_ so m_86600_ reaches only the boxes of the current rows.
         */
        private final List<EditBox> boxes = new ArrayList<>();
        private Rows rows;
        private net.minecraft.client.gui.components.Button done;

        Page(final Screen parent, final Component title, final ForgeConfigSpec spec, final List<String> path) {
            super(title);
            this.parent = parent;
            this.spec = spec;
            this.path = path;
        }

        private UnmodifiableConfig level(final UnmodifiableConfig root) {
            // root.get(path) follows the key list into nested configs; building rows and saving
            // both use this to reach the same level.
            return this.path.isEmpty() ? root : root.get(this.path);
        }

        @Override
        protected void m_7856_() {
            // The scroll value is read before rows is replaced, and pending is not cleared, so a
            // later m_7856_ call keeps both the edits and the value passed back to m_93410_.
            final double scroll = this.rows == null ? 0 : this.rows.m_93517_();
            this.boxes.clear();
            this.rows = new Rows(this.f_96541_, this.f_96543_, this.f_96544_);

            // Nested configs become full-width buttons to a child Page, ConfigValue entries with a
            // ValueSpec at the same path become value rows, and anything else is skipped.
            for (final Map.Entry<String, Object> entry : this.level(this.spec.getValues()).valueMap().entrySet()) {
                final String name = entry.getKey();
                final List<String> at = append(this.path, name);
                if (entry.getValue() instanceof UnmodifiableConfig) {
                    final Component label = label(this.spec.getLevelTranslationKey(at), name);
                    // The child Page has this Page as parent but its own empty pending map, so
                    // each level saves only its own edits.
                    final net.minecraft.client.gui.components.Button open = net.minecraft.client.gui.components.Button.m_253074_(label, b -> this.f_96541_.m_91152_(new Page(this, label, this.spec, at))).m_252987_(0, 0, ROW_WIDTH, 20).m_257505_(tooltip(this.spec.getLevelComment(at))).m_253136_();
                    // Null label and comment give a widget-only row; offset 0 lets the 340-wide
                    // button fill the row.
                    this.rows.add(new Row(this, null, null, List.of(open), 0));
                } else if (entry.getValue() instanceof final ForgeConfigSpec.ConfigValue<?> value && this.spec.getSpec().get(at) instanceof final ForgeConfigSpec.ValueSpec valueSpec) {
                    final Row row = this.valueRow(name, value, valueSpec);
                    if (row != null) {
                        this.rows.add(row);
                    }
                }
            }
            this.m_7787_(this.rows);
            this.rows.m_93410_(scroll);

            // done is kept so m_86600_ can toggle it; its click runs save, while the second button
            // goes through m_7379_ and writes nothing.
            this.done = this.m_142416_(net.minecraft.client.gui.components.Button.m_253074_(CommonComponents.f_130655_, b -> this.save()).m_252987_(this.f_96543_ / 2 - 155, this.f_96544_ - 27, 150, 20).m_253136_());
            this.m_142416_(net.minecraft.client.gui.components.Button.m_253074_(CommonComponents.f_130656_, b -> this.m_7379_()).m_252987_(this.f_96543_ / 2 + 5, this.f_96544_ - 27, 150, 20).m_253136_());
        }

        /** What the control should show: the pending edit if any, else the saved value. */
        private Object current(final String name, final ForgeConfigSpec.ConfigValue<?> value) {
            return this.pending.containsKey(name) ? this.pending.get(name) : value.get();
        }

        private Row valueRow(final String name, final ForgeConfigSpec.ConfigValue<?> value, final ForgeConfigSpec.ValueSpec valueSpec) {
            final Component label = label(valueSpec.getTranslationKey(), name);
            final String comment = valueSpec.getComment();
            final Object now = this.current(name, value);
            final Object standard = value.getDefault();
            final net.minecraft.client.gui.components.Tooltip tip = tooltip(comment);
            final net.minecraft.client.gui.components.AbstractWidget control;
            // The default's type, not the current value's, picks the control, since a number's
            // pending value may be a String.
            if (standard instanceof Boolean) {
                control = net.minecraft.client.gui.components.CycleButton.m_168916_((Boolean) now).m_168929_().m_168936_(0, 0, CONTROL_WIDTH, 20, label, (button, on) -> this.changed(name, on));
            } else if (standard instanceof final Enum<?> choice) {
                // Only constants of the default's enum that pass valueSpec.test are offered, so
                // values the spec rejects cannot be cycled to.
                final List<Enum<?>> choices = new ArrayList<>(java.util.Arrays.asList(choice.getDeclaringClass().getEnumConstants()));
                choices.removeIf(c -> !valueSpec.test(c));
                control = net.minecraft.client.gui.components.CycleButton.<Enum<?>>m_168894_(c -> Component.m_237113_(c.name())).m_232502_(choices).m_168948_((Enum<?>) now).m_168929_().m_168936_(0, 0, CONTROL_WIDTH, 20, label, (button, picked) -> this.changed(name, picked));
            } else if (standard instanceof final List<?> list && list.stream().allMatch(String.class::isInstance)) {
                // now is copied into a fresh list of strings that ListPage edits in place; only
                // ListPage's Done puts a list into pending, and the button's count is taken from
                // this copy when the row is built.
                final List<String> items = new ArrayList<>();
                for (final Object item : (List<?>) now) {
                    items.add(String.valueOf(item));
                }
                control = net.minecraft.client.gui.components.Button.m_253074_(text("cruor.configuration.ui.edit", "Edit (%s)", items.size()), b -> this.f_96541_.m_91152_(new ListPage(this, label, valueSpec, items, edited -> this.pending.put(name, edited)))).m_252987_(0, 0, CONTROL_WIDTH, 20).m_253136_();
            } else if (standard instanceof Number || standard instanceof String) {
                final EditBox box = new EditBox(this.f_96547_, 0, 0, CONTROL_WIDTH, 20, label);
                box.m_94199_(2000);
                // Pending text is shown as typed, even when invalid, so rebuilt rows keep it;
                // otherwise the saved value is shown through String.valueOf, e.g. 0.5 for a
                // Double.
                final String typed = this.pending.containsKey(name) ? (String) this.pending.get(name) : String.valueOf(now);
                box.m_94144_(typed);
                // Each change stores the raw text and re-tests it: with an Integer default "12"
                // parses to 12, while "12a" parses to null; failing names join invalid and the box
                // turns 0xFF5555.
                box.m_94151_(text -> {
                    this.pending.put(name, text);
                    final boolean ok = valueSpec.test(parse(text, standard));
                    if (ok) this.invalid.remove(name);
                    else this.invalid.add(name);
                    box.m_94202_(ok ? 0xE0E0E0 : 0xFF5555);
                });
                // The starting colour is computed the same way, so a rebuilt box with bad pending
                // text is red at once, and invalid still holds its name from before.
                box.m_94202_(valueSpec.test(parse(typed, standard)) ? 0xE0E0E0 : 0xFF5555);
                this.boxes.add(box);
                control = box;
            } else {
                // Any other type of value, such as a list holding non-strings, gets no row.
                return null;
            }
            if (tip != null) {
                control.m_257544_(tip);
            }
            final net.minecraft.client.gui.components.Button reset = net.minecraft.client.gui.components.Button.m_253074_(text("cruor.configuration.ui.reset", "Reset"), b -> {
                // The default is stored as a String for numbers so the box and save treat it like
                // typed text; e.g. 5 becomes "5" and parses back to 5 on save. Nothing is written
                // before Done.
                this.pending.put(name, standard instanceof Number ? String.valueOf(standard) : standard);
                // Dropping the name from invalid lets Done enable again after a bad edit is reset.
                this.invalid.remove(name);
                this.m_232761_(); // rebuild so boxes drop their stale typed text
            }).m_252987_(0, 0, RESET_WIDTH, 20).m_253136_();
            // Number text is parsed before comparing, so "5" against a default of 5 sets
            // reset.f_93623_ false; unparseable text parses to null, which never equals the
            // default.
            final Object shown = (now instanceof final String typed && standard instanceof Number) ? parse(typed, standard) : now;
            reset.f_93623_ = !java.util.Objects.equals(shown, standard);
            // Offsets 150 and 290 place the control after the label column and reset 10 past the
            // 130-wide control.
            return new Row(this, label, comment, List.of(control, reset), LABEL_WIDTH, LABEL_WIDTH + CONTROL_WIDTH + 10);
        }

        private void changed(final String name, final Object value) {
            this.pending.put(name, value);
        }

        /**
         * Returns a boxed number of the default's class, the text unchanged for any other default
         * (Short included), or null for text that is not a valid number; e.g. " 7 " with an
         * Integer default gives 7, and "7.5" gives null.
         */
        private static Object parse(final String text, final Object standard) {
            try {
                if (standard instanceof Integer) return Integer.valueOf(text.trim());
                if (standard instanceof Long) return Long.valueOf(text.trim());
                if (standard instanceof Double) return Double.valueOf(text.trim());
                if (standard instanceof Float) return Float.valueOf(text.trim());
                return text;
            } catch (final NumberFormatException e) {
                return null; // marks text that is not a number
            }
        }

        private void save() {
            // Pending keys are names at this Page's level, so they are looked up in that level's
            // valueMap; names not mapping to a ConfigValue are skipped.
            final UnmodifiableConfig values = this.level(this.spec.getValues());
            boolean any = false;
            for (final Map.Entry<String, Object> change : this.pending.entrySet()) {
                if (values.valueMap().get(change.getKey()) instanceof final ForgeConfigSpec.ConfigValue<?> value) {
                    Object next = change.getValue();
                    // Strings for non-String defaults come only from number boxes and number
                    // resets, so this turns them into numbers; null from bad text is skipped
                    // below.
                    if (next instanceof final String typed && !(value.getDefault() instanceof String)) {
                        next = parse(typed, value.getDefault());
                    }
                    // Equal values are not set, so pending "5" for a stored 5 parses to 5 and
                    // leaves the entry untouched.
                    if (next != null && !java.util.Objects.equals(next, value.get())) {
                        ((ForgeConfigSpec.ConfigValue) value).set(next);
                        any = true;
                    }
                }
            }
            // spec.save runs at most once, and only if some set happened.
            if (any) {
                this.spec.save();
            }
            // Clearing pending means a later m_7856_ on this Page shows the saved values.
            this.pending.clear();
            this.m_7379_();
        }

        @Override
        public void m_86600_() {
            // done is null-checked because it is assigned only in m_7856_.
            for (final EditBox box : this.boxes) {
                box.m_94120_();
            }
            if (this.done != null) {
                this.done.f_93623_ = this.invalid.isEmpty();
            }
        }

        @Override
        public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
            this.m_280273_(graphics);
            // The rows are drawn before the title and super's widgets, so the bottom buttons lie
            // on top.
            this.rows.m_88315_(graphics, mouseX, mouseY, partialTick);
            graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 15, 0xFFFFFF);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public void m_7379_() {
            this.f_96541_.m_91152_(this.parent);
        }
    }

    /** Edits a string list, one entry per row. */
    private static final class ListPage extends Screen {
        private final Screen parent;
        private final ForgeConfigSpec.ValueSpec valueSpec;
        /**
         * The list handed over by valueRow, changed in place by typing, Remove and Add; only Done
         * passes a copy on through onDone.
         */
        private final List<String> items;
        private final java.util.function.Consumer<List<String>> onDone;
        private final List<EditBox> boxes = new ArrayList<>();
        private Rows rows;
        private net.minecraft.client.gui.components.Button done;

        ListPage(final Screen parent, final Component title, final ForgeConfigSpec.ValueSpec valueSpec, final List<String> items, final java.util.function.Consumer<List<String>> onDone) {
            super(title);
            this.parent = parent;
            this.valueSpec = valueSpec;
            this.items = items;
            this.onDone = onDone;
        }

        private boolean valid(final String item) {
            // The ValueSpec tests whole lists, so one item is judged inside a one-element list;
            // e.g. "x" is valid when List.of("x") passes.
            return this.valueSpec.test(List.of(item));
        }

        @Override
        protected void m_7856_() {
            final double scroll = this.rows == null ? 0 : this.rows.m_93517_();
            this.boxes.clear();
            this.rows = new Rows(this.f_96541_, this.f_96543_, this.f_96544_);
            // 340 - 50 - 4 = 286 leaves 4 before the Remove button at offset 290.
            final int boxWidth = ROW_WIDTH - RESET_WIDTH - 4;
            for (int i = 0; i < this.items.size(); i++) {
                // index stays tied to this row's position, so Remove calls m_232761_ right after
                // removing to have rows built again with fresh indexes.
                final int index = i;
                final EditBox box = new EditBox(this.f_96547_, 0, 0, boxWidth, 20, this.f_96539_);
                box.m_94199_(2000);
                box.m_94144_(this.items.get(i));
                box.m_94202_(this.valid(this.items.get(i)) ? 0xE0E0E0 : 0xFF5555);
                box.m_94151_(text -> {
                    // Typing writes straight into items; there is no separate pending state on
                    // this page.
                    this.items.set(index, text);
                    box.m_94202_(this.valid(text) ? 0xE0E0E0 : 0xFF5555);
                });
                this.boxes.add(box);
                final net.minecraft.client.gui.components.Button remove = net.minecraft.client.gui.components.Button.m_253074_(text("cruor.configuration.ui.remove", "Remove"), b -> {
                    this.items.remove(index);
                    this.m_232761_();
                }).m_252987_(0, 0, RESET_WIDTH, 20).m_253136_();
                this.rows.add(new Row(this, null, null, List.of(box, remove), 0, ROW_WIDTH - RESET_WIDTH));
            }
            this.m_7787_(this.rows);
            this.rows.m_93410_(scroll);

            final int x = this.f_96543_ / 2 - 155;
            this.m_142416_(net.minecraft.client.gui.components.Button.m_253074_(text("cruor.configuration.ui.add", "Add"), b -> {
                // Add appends an empty string, then hands the new rows' m_93518_ to m_93410_,
                // replacing the scroll value m_7856_ carried over.
                this.items.add("");
                this.m_232761_();
                this.rows.m_93410_(this.rows.m_93518_());
            }).m_252987_(x, this.f_96544_ - 27, 100, 20).m_257505_(tooltip(this.valueSpec.getComment())).m_253136_());
            this.done = this.m_142416_(net.minecraft.client.gui.components.Button.m_253074_(CommonComponents.f_130655_, b -> {
                // onDone receives a copy, so later edits to items do not reach it; for a Page the
                // callback puts the list into pending under the entry's name.
                this.onDone.accept(new ArrayList<>(this.items));
                this.m_7379_();
            }).m_252987_(x + 105, this.f_96544_ - 27, 100, 20).m_253136_());
            this.m_142416_(net.minecraft.client.gui.components.Button.m_253074_(CommonComponents.f_130656_, b -> this.m_7379_()).m_252987_(x + 210, this.f_96544_ - 27, 100, 20).m_253136_());
        }

        @Override
        public void m_86600_() {
            for (final EditBox box : this.boxes) {
                box.m_94120_();
            }
            if (this.done != null) {
                // Done is enabled only when every item passes; an empty list enables it, since
                // allMatch is true on an empty stream.
                this.done.f_93623_ = this.items.stream().allMatch(this::valid);
            }
        }

        @Override
        public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
            this.m_280273_(graphics);
            this.rows.m_88315_(graphics, mouseX, mouseY, partialTick);
            graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 15, 0xFFFFFF);
            // An empty list shows a grey placeholder mid-screen in place of rows.
            if (this.items.isEmpty()) {
                graphics.m_280653_(this.f_96547_, text("cruor.configuration.ui.empty", "Nothing listed."), this.f_96543_ / 2, this.f_96544_ / 2 - 4, 0xA0A0A0);
            }
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public void m_7379_() {
            this.f_96541_.m_91152_(this.parent);
        }
    }
}
