package com.lorrorex.lidar.client.gui;

import com.mojang.logging.LogUtils;
import com.lorrorex.lidar.config.DevicePresets;
import com.lorrorex.lidar.config.Option;
import com.lorrorex.lidar.config.Options;
import com.lorrorex.lidar.config.SettingsModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

/**
 * Every option in one place, filterable by text and by category, each with its description, unit,
 * range and default in the tooltip.
 *
 * <p>Edits go into the model rather than into the options. Save writes the changed values through
 * each option only when no edit box holds an invalid value; Cancel discards the pending changes.
 * Choosing a preset only previews its values in the model until Save.
 */
public final class LidarSettingsScreen extends OptionsSubScreen {
    private static final Logger LOG = LogUtils.getLogger();

    private static final int ROW_WIDTH = 150;
    private static final int ROW_HEIGHT = 20;
    private static final int CONTROL_WIDTH = 90;
    private static final int FOOTER_SPACING = 4;
    private static final int FOOTER_PADDING = 12;

    private final SettingsModel model;

    /** The option list, with a way to clear its rows before they are rebuilt. */
    private static final class RowList extends OptionsList {
        RowList(Minecraft minecraft, int width, OptionsSubScreen owner) {
            super(minecraft, width, owner);
        }

        void clearRows() {
            clearEntries();
        }
    }
    /**
     * Keys of edit boxes whose latest text the model rejected, with the reason. Save refuses while
     * any remain; an accepted edit removes its key, and rebuilding the rows clears them all.
     */
    private final Map<String, String> invalidInput = new HashMap<>();
    private Option.Category category;
    private String query = "";
    private RowList rowList;

    public LidarSettingsScreen(Screen lastScreen, Option.Category initialCategory) {
        super(lastScreen, Minecraft.getInstance().options, Component.translatable("screen.lidar.settings"));
        this.category = initialCategory;
        // The snapshot of current values as text is the model's starting state, against which
        // changes are marked with " *".
        this.model = new SettingsModel(Options.all(), snapshot());
    }

    private static Map<String, String> snapshot() {
        Map<String, String> values = new HashMap<>();
        for (Option option : Options.all()) {
            values.put(option.key(), currentText(option));
        }
        return values;
    }

    private static String currentText(Option option) {
        if (option instanceof Option.IntOption o) {
            return Integer.toString(o.current());
        }
        if (option instanceof Option.DoubleOption o) {
            return Double.toString(o.current());
        }
        if (option instanceof Option.StringOption o) {
            return o.current();
        }
        if (option instanceof Option.BooleanOption o) {
            return Boolean.toString(o.current());
        }
        return "";
    }

    @Override
    protected void addContents() {
        // rowList keeps the subclass type for clearRows; list is the field the base screen holds.
        this.rowList = this.layout.addToContents(new RowList(this.minecraft, this.width, this));
        this.list = this.rowList;
        fillRows();
    }

    @Override
    protected void addOptions() {
        // Rows are filled by fillRows instead.
    }

    private void fillRows() {
        // Guards calls made before addContents has created the list.
        if (this.rowList == null) {
            return; 
        }
        // Rows are rebuilt from scratch after every filter, cycle, preset or reset, so labels and
        // " *" marks follow the model. The new boxes show the model's accepted values, so no
        // rejected text is left.
        this.rowList.clearRows();
        this.invalidInput.clear();
        for (Option option : this.model.filter(this.query, this.category)) {
            AbstractWidget widget = rowFor(option);
            // An edit box shows only its value, so it gets a separate title label; buttons carry
            // the title in their own message.
            if (widget instanceof EditBox) {
                StringWidget label = new StringWidget(ROW_WIDTH, ROW_HEIGHT, Component.literal(title(option)
                        + (this.model.isChanged(option.key()) ? " *" : "")), this.font);
                this.rowList.addSmall(label, widget);
            } else {
                this.rowList.addSmall(widget, null);
            }
        }
    }

    private AbstractWidget rowFor(Option option) {
        String value = this.model.valueOf(option.key());
        if (option instanceof Option.BooleanOption || option instanceof Option.StringOption) {
            // Booleans and string choices are cycled by a button rather than typed.
            Button button = Button.builder(label(option, value), b -> cycle(option))
                    .width(ROW_WIDTH).build();
            button.setTooltip(Tooltip.create(tooltip(option)));
            return button;
        }
        EditBox box = new EditBox(this.font, ROW_WIDTH, ROW_HEIGHT, Component.literal(title(option)));
        box.setMaxLength(16);
        box.setValue(value);
        // Every keystroke is validated. The row's " *" label is not refreshed here, only at the
        // next rebuild.
        box.setResponder(text -> {
            SettingsModel.ValidationResult result = this.model.set(option.key(), text);
            if (result.accepted()) {
                this.invalidInput.remove(option.key());
                box.setTooltip(Tooltip.create(tooltip(option)));
            } else {
                this.invalidInput.put(option.key(), result.reason());
                box.setTooltip(Tooltip.create(Component.translatable("screen.lidar.rejected", option.key(), result.reason())));
            }
        });
        box.setTooltip(Tooltip.create(tooltip(option)));
        return box;
    }

    /** Flips a boolean, or moves a string option to its next allowed value, wrapping around. */
    private void cycle(Option option) {
        String current = this.model.valueOf(option.key());
        if (option instanceof Option.BooleanOption) {
            this.model.set(option.key(), Boolean.toString(!Boolean.parseBoolean(current)));
        } else if (option instanceof Option.StringOption o && !o.allowed().isEmpty()) {
            List<String> allowed = o.allowed();
            // A value not in the list gives index -1, so (-1 + 1) % n selects the first allowed
            // value. With 3 values, index 2 wraps to 0.
            int index = allowed.indexOf(current);
            this.model.set(option.key(), allowed.get((index + 1) % allowed.size()));
        }
        fillRows();
    }

    private Component label(Option option, String value) {
        return Component.literal(title(option) + ": " + value + (this.model.isChanged(option.key()) ? " *" : ""));
    }

    private static String title(Option option) {
        String key = "option.lidar." + option.key();
        String translated = I18n.get(key);
        // Without a translation the lookup returns the key itself; show the option key then.
        return translated.equals(key) ? option.key() : translated;
    }

    /**
     * Description, unit, range and default, followed by the source of the default when the option
     * has one.
     */
    private Component tooltip(Option option) {
        StringBuilder text = new StringBuilder();
        String descKey = "option.lidar." + option.key() + ".desc";
        String desc = I18n.get(descKey);
        if (desc.equals(descKey)) {
            // No translated description: use the one the option declares.
            for (String line : option.description()) {
                text.append(line).append('\n');
            }
        } else {
            text.append(desc).append('\n');
        }
        if (!option.unit().isEmpty()) {
            text.append(Component.translatable("screen.lidar.unit").getString())
                    .append(' ').append(option.unit()).append('\n');
        }
        if (option instanceof Option.IntOption i) {
            text.append(Component.translatable("screen.lidar.range").getString())
                    .append(' ').append(i.min()).append("..").append(i.max()).append('\n');
        } else if (option instanceof Option.DoubleOption d) {
            text.append(Component.translatable("screen.lidar.range").getString())
                    .append(' ').append(d.min()).append("..").append(d.max()).append('\n');
        }
        text.append(Component.translatable("screen.lidar.default").getString())
                .append(' ').append(option.defaultAsText());
        if (option.source() != null) {
            text.append('\n').append(Component.translatable("screen.lidar.source").getString()).append(' ').append(option.source());
        }
        return Component.literal(text.toString());
    }

    /** The next category in order; after the last one comes null, meaning all categories. */
    private static Option.Category nextCategory(Option.Category current) {
        Option.Category[] all = Option.Category.values();
        if (current == null) {
            return all[0];
        }
        int next = current.ordinal() + 1;
        // With three categories the sequence is null, 0, 1, 2, null.
        return next >= all.length ? null : all[next];
    }

    /** The ids a preset button can be on, in the order a click walks them. */
    private static String nextPreset(String current) {
        // Rebuilt on every click, with "custom" first. An unknown current id gives index -1 and so
        // moves to "custom".
        List<String> ids = new ArrayList<>();
        ids.add(DevicePresets.CUSTOM);
        DevicePresets.all().forEach(spec -> ids.add(spec.id()));
        int index = ids.indexOf(current);
        return ids.get((index + 1) % ids.size());
    }

    private String presetId = DevicePresets.CUSTOM;

    @Override
    protected void addFooter() {
        // Two rows: Search / Category / Preset / Welcome, then Save / Reset / Cancel.
        this.layout.setFooterHeight(2 * ROW_HEIGHT + FOOTER_SPACING + FOOTER_PADDING);
        LinearLayout footer = this.layout.addToFooter(LinearLayout.vertical().spacing(FOOTER_SPACING));
        LinearLayout top = footer.addChild(LinearLayout.horizontal().spacing(FOOTER_SPACING));
        EditBox search = new EditBox(this.font, 180, ROW_HEIGHT, Component.translatable("screen.lidar.search"));
        search.setValue(this.query);
        search.setResponder(text -> {
            this.query = text;
            fillRows();
        });
        top.addChild(search);
        top.addChild(Button.builder(categoryLabel(), button -> {
            this.category = nextCategory(this.category);
            button.setMessage(categoryLabel());
            fillRows();
        }).width(CONTROL_WIDTH).build());
        top.addChild(Button.builder(presetLabel(), button -> {
            this.presetId = nextPreset(this.presetId);
            button.setMessage(presetLabel());
            // Only previews the preset's values in the model; Save is what writes them.
            DevicePresets.byId(this.presetId).ifPresent(spec -> {
                List<String> touched = this.model.previewPreset(spec);
                LOG.info("lidar: preset {} previewed, pending {}", spec.displayName(), touched);
            });
            fillRows();
        }).width(CONTROL_WIDTH).build());

        LinearLayout bottom = footer.addChild(LinearLayout.horizontal().spacing(FOOTER_SPACING));
        top.addChild(Button.builder(Component.translatable("screen.lidar.welcome.reopen"),
                button -> this.minecraft.gui.setScreen(new WelcomeScreen(this))).width(CONTROL_WIDTH).build());
        bottom.addChild(Button.builder(Component.translatable("screen.lidar.save"), button -> {
            if (!this.invalidInput.isEmpty()) {
                // Nothing is written while any edit is invalid.
                LOG.warn("lidar: settings not saved, these values are invalid: {}", this.invalidInput);
                return;
            }
            // commit hands each value to write and returns how many it wrote.
            int written = this.model.commit(LidarSettingsScreen::write);
            LOG.info("lidar: settings screen wrote {} options", written);
            onClose();
        }).width(CONTROL_WIDTH).build());
        bottom.addChild(Button.builder(Component.translatable("screen.lidar.reset"), button -> {
            // Changes only the model; nothing reaches the options until Save.
            this.model.resetAll();
            fillRows();
        }).width(CONTROL_WIDTH).build());
        bottom.addChild(Button.builder(Component.translatable("screen.lidar.cancel"), button -> {
            // Pending changes are dropped before the screen closes, so nothing from this session
            // is written.
            this.model.discard();
            onClose();
        }).width(CONTROL_WIDTH).build());
    }

    private Component categoryLabel() {
        return Component.translatable("screen.lidar.category",
                this.category == null ? Component.translatable("screen.lidar.category.all")
                        : Component.literal(this.category.name().toLowerCase(Locale.ROOT)));
    }

    private Component presetLabel() {
        return Component.translatable("screen.lidar.preset", this.presetId);
    }

    /** Writes one committed value into its option. */
    private static void write(Option option, String value) {
        // Parsing throws on text that is not a number of the option's type.
        if (option instanceof Option.IntOption i) {
            i.set(Integer.parseInt(value));
            i.save();
        } else if (option instanceof Option.DoubleOption d) {
            d.set(Double.parseDouble(value));
            d.save();
        } else if (option instanceof Option.StringOption s) {
            s.set(value);
            s.save();
        } else if (option instanceof Option.BooleanOption b) {
            b.set(Boolean.parseBoolean(value));
            b.save();
        }
    }
}
