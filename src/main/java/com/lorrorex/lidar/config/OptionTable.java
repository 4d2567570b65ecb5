package com.lorrorex.lidar.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders the settings table for documentation, straight from the option registry.
 *
 * <p>Run through {@code main}: an {@code .html} target gets the page, anything else markdown.
 */
public final class OptionTable {
	private OptionTable() {
	}

	/** Markdown: the visible options by category, then the internal ones, then the sources. */
	public static String render() {
		List<Option> all = Options.all();

		List<Option> visible = new ArrayList<>();
		List<Option> internal = new ArrayList<>();
		for (Option option : all) {
			(option.hidden() ? internal : visible).add(option);
		}

		// Footnote numbers are assigned the first time they are needed.
		LinkedHashMap<String, Integer> sources = new LinkedHashMap<>();

		StringBuilder md = new StringBuilder();
		md.append("# Settings reference\n\n");
		md.append("Generated from the option registry by `OptionTable`. Do not edit by hand:\n");
		md.append("a check compares this file against the registry, and a hand edit fails it.\n\n");
		md.append("Config file: `config/lidar-client.toml`. ")
				.append(all.size()).append(" options, ").append(visible.size()).append(" of them meant for editing. The same descriptions, units and ranges appear\n");
		md.append("as comments in that file and in the settings screen (key J, or Mods, Config).\n\n");
		md.append("A value outside its range is refused, not clamped. An untouched value is moved\n");
		md.append("to the new default when the mod updates; an edited one is left alone.\n");

		for (Option.Category category : Option.Category.values()) {
			List<Option> inCategory = new ArrayList<>();
			for (Option option : visible) {
				if (option.category() == category) {
					inCategory.add(option);
				}
			}
			if (inCategory.isEmpty()) {
				continue;
			}
			md.append('\n').append("## ").append(title(category)).append("\n\n");
			appendTable(md, inCategory, sources);
		}

		if (!internal.isEmpty()) {
			md.append('\n').append("## Not for editing\n\n");
			md.append("These are written by the mod itself. They are listed because anyone opening\n");
			md.append("the config file will see them, and silence about them would raise a question.\n\n");
			appendTable(md, internal, sources);
		}

		if (!sources.isEmpty()) {
			md.append('\n').append("## Sources\n\n");
			md.append("Where the numbers come from. An option without a source is not a physical\n");
			md.append("quantity: it is a load or display setting, chosen by order of magnitude.\n\n");
			for (Map.Entry<String, Integer> entry : sources.entrySet()) {
				md.append(entry.getValue()).append(". ").append(entry.getKey()).append('\n');
			}
		}

		return md.toString();
	}

	private static void appendTable(StringBuilder md, List<Option> options, LinkedHashMap<String, Integer> sources) {
		md.append("| Option | Unit | Default | Accepts | What it does | Source |\n");
		md.append("| --- | --- | --- | --- | --- | --- |\n");
		for (Option option : options) {
			md.append("| `").append(option.key()).append("` | ");
			md.append(cell(option.unit().isEmpty() ? NONE : option.unit())).append(" | ");
			md.append('`').append(cell(option.defaultAsText())).append("` | ");
			md.append(cell(accepts(option))).append(" | ");
			md.append(cell(String.join(" ", option.description()))).append(" | ");
			md.append(sourceMark(option.source(), sources));
			md.append(" |\n");
		}
	}

	/** The marker for a row's source, numbering each source the first time it appears. */
	private static String sourceMark(String source, LinkedHashMap<String, Integer> sources) {
		if (source == null) {
			return NONE;
		}
		Integer known = sources.get(source);
		if (known != null) {
			return "[" + known + "]";
		}
		int number = sources.size() + 1;
		sources.put(source, number);
		return "[" + number + "]";
	}

	private static String accepts(Option option) {
		if (option instanceof Option.IntOption o) {
			return o.min() + " .. " + o.max();
		}
		if (option instanceof Option.DoubleOption o) {
			return o.min() + " .. " + o.max();
		}
		if (option instanceof Option.BooleanOption) {
			return "true, false";
		}
		if (option instanceof Option.StringOption o) {
			List<String> allowed = o.allowed();
			return allowed.isEmpty() ? "any text" : String.join(", ", allowed);
		}
		throw new IllegalStateException("unknown option kind: " + option.getClass().getName());
	}

	/** Shown in a cell that has no value. */
	private static final String NONE = "—";

	/** Keeps one option on one line: a pipe would end the cell, a newline the row. */
	private static String cell(String text) {
		return text.replace("|", "\\|").replace("\r", "").replace("\n", " ");
	}

	private static String title(Option.Category category) {
		String raw = category.name();
		return raw.charAt(0) + raw.substring(1).toLowerCase(Locale.ROOT);
	}

	/**
	 * Fills the key, settings and sources placeholders of {@code template}, with English and
	 * Russian text side by side. Descriptions come from the language maps, falling back to the
	 * registry's own description.
	 */
	static String renderHtml(String template, Map<String, String> en, Map<String, String> ru) {
		LinkedHashMap<String, Integer> sources = new LinkedHashMap<>();

		StringBuilder keys = new StringBuilder();
		keys.append("<div class=\"scroll\">\n<table>\n")
				.append("<thead><tr><th>").append(renderCell("Key", "Клавиша")).append("</th>")
				.append("<th>").append(renderCell("What it does", "Что делает")).append("</th></tr></thead>\n")
				.append("<tbody>\n");
		for (String[] key : KEYS) {
			keys.append("<tr><td class=\"k\"><code>").append(escape(key[0])).append("</code></td>")
					.append("<td>").append(renderCell(key[1], key[2])).append("</td></tr>\n");
		}
		keys.append("</tbody>\n</table>\n</div>\n");

		StringBuilder settings = new StringBuilder();
		for (Option.Category category : Option.Category.values()) {
			List<Option> section = new ArrayList<>();
			for (Option option : Options.all()) {
				if (option.category() == category && !option.hidden()) {
					section.add(option);
				}
			}
			if (section.isEmpty()) {
				continue;
			}
			String sectionTitle = title(category);
			settings.append("<h3>")
					.append(renderCell(sectionTitle, CATEGORY_RU.getOrDefault(sectionTitle, sectionTitle)))
					.append("</h3>\n");
			settings.append("<div class=\"scroll\">\n<table>\n<thead><tr>")
					.append("<th>").append(renderCell("Option", "Настройка")).append("</th>");
			settings.append("<th>").append(renderCell("Default", "Умолчание")).append("</th>");
			settings.append("<th>").append(renderCell("Accepts", "Принимает")).append("</th>");
			settings.append("<th>").append(renderCell("What it does", "Что делает")).append("</th>");
			settings.append("</tr></thead>\n<tbody>\n");

			for (Option option : section) {
				settings.append("<tr><td class=\"k\"><code>").append(escape(option.key())).append("</code></td>");
				settings.append("<td class=\"v\"><code>").append(escape(option.defaultAsText())).append("</code></td>");
				String unit = option.unit().isEmpty() ? "" : " " + option.unit();
				settings.append("<td class=\"v\">").append(escape(accepts(option) + unit)).append("</td>");

				String descriptionKey = "option.lidar." + option.key() + ".desc";
				String enText = en.getOrDefault(descriptionKey, String.join(" ", option.description()));
				String ruText = ru.getOrDefault(descriptionKey, enText);
				settings.append("<td>").append(renderCell(enText, ruText));
				if (option.source() != null) {
					int number = sourceNumber(option.source(), sources);
					settings.append(" <a href=\"#source").append(number).append("\">[")
							.append(number).append("]</a>");
				}
				settings.append("</td></tr>\n");
			}
			settings.append("</tbody>\n</table>\n</div>\n");
		}

		StringBuilder sourceList = new StringBuilder();
		sourceList.append("<p>").append(renderCell(
				"An option without a source is not a physical quantity: it is a load or display setting, chosen by order of magnitude.",
				"Настройка без источника не является физической величиной: это настройка нагрузки или отображения, выбранная по порядку величины."
		)).append("</p>\n<ol>\n");
		for (Map.Entry<String, Integer> entry : sources.entrySet()) {
			sourceList.append("<li id=\"source").append(entry.getValue()).append("\">")
					.append(escape(entry.getKey())).append("</li>\n");
		}
		sourceList.append("</ol>\n");

		String page = template
				.replace("<!--KEYS-->", keys.toString())
				.replace("<!--SETTINGS-->", settings.toString())
				.replace("<!--SOURCES-->", sourceList.toString());

		// A placeholder still present after filling is an error.
		if (page.contains("<!--KEYS-->") || page.contains("<!--SETTINGS-->") || page.contains("<!--SOURCES-->")) {
			throw new IllegalStateException("lidar: a placeholder was left unfilled in the page template");
		}
		return page;
	}

	/**
	 * Reads a Minecraft language file — a flat JSON object of string to string.
	 *
	 * <p>Not a general JSON parser: it picks out string pairs and fails if it finds none.
	 */
	private static Map<String, String> readLang(Path file) throws IOException {
		String text = Files.readString(file, StandardCharsets.UTF_8);
		Map<String, String> map = new LinkedHashMap<>();
		Matcher entry = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(text);
		while (entry.find()) {
			map.put(unescapeJson(entry.group(1)), unescapeJson(entry.group(2)));
		}
		if (map.isEmpty()) {
			throw new IllegalStateException("lidar: no entries parsed from " + file);
		}
		return map;
	}

	private static String unescapeJson(String raw) {
		// One pass from the left, so an escaped backslash never starts another escape.
		return Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(raw).replaceAll(escape -> {
			String code = escape.group(1);
			int control = "btnfr".indexOf(code);
			return Matcher.quoteReplacement(code.length() == 5 ? String.valueOf((char) Integer.parseInt(code.substring(1), 16))
					: control >= 0 ? String.valueOf("\b\t\n\f\r".charAt(control)) : code);
		});
	}

	private static String renderCell(String en, String ru) {
		return "<span lang=\"en\">" + escape(en) + "</span>"
				+ "<span lang=\"ru\">" + escape(ru) + "</span>";
	}

	/** The key bindings: key, English description, Russian description. */
	static final String[][] KEYS = {
			{"V", "hold to scan", "удерживать для сканирования"},
			{"Z", "cycle scan mode: line, cone narrow, cone normal, cone wide, spin",
					"смена режима: строка, узкий конус, обычный конус, широкий конус, вращение"},
			{"H", "area map scan of the space around you", "обзорный скан помещения вокруг вас"},
			{"J", "open the settings", "открыть настройки"},
			{"K", "export the cloud of this dimension", "выгрузить облако этого измерения"},
			{"N", "clear the cloud", "очистить облако"},
			{"B", "show or hide the world", "показать или скрыть мир"},
	};

	// Russian category headings, keyed by the English title.
	private static final Map<String, String> CATEGORY_RU = Map.of(
			"Sensor", "Датчик",
			"Scan", "Сканирование",
			"Cloud", "Облако",
			"Render", "Отрисовка",
			"Depth", "Глубина",
			"Entity", "Существа",
			"Map", "Обзор",
			"Scanner", "Режим сканера",
			"System", "Служебное"
	);

	private static int sourceNumber(String source, LinkedHashMap<String, Integer> sources) {
		Integer known = sources.get(source);
		if (known != null) {
			return known;
		}
		int number = sources.size() + 1;
		sources.put(source, number);
		return number;
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * @param args output file: {@code .html} for the page, anything else for markdown.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: OptionTable <output file>");
			System.exit(2);
			return;
		}
		Path target = Path.of(args[0]);
		String rendered;
		if (target.toString().endsWith(".html")) {
			Path template = target.resolveSibling("page-template.html");
			// The template and the language files are found relative to the target file.
			Path langDir = target.resolveSibling("").resolve("../src/main/resources/assets/lidar/lang").normalize();
			rendered = renderHtml(
					Files.readString(template, StandardCharsets.UTF_8),
					readLang(langDir.resolve("en_us.json")),
					readLang(langDir.resolve("ru_ru.json"))
			);
		} else {
			rendered = render();
		}
		Files.writeString(target, rendered, StandardCharsets.UTF_8);
		System.out.println("written: " + target.toAbsolutePath() + " (" + Options.all().size() + " options)");
	}
}
