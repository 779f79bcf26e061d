/*
 * Holds one theme's bar, background, list and header colors together with its name, lock, type and
 * sort order, and keeps them in step with a row of the Theme table. The constructor first applies
 * the built-in "Default" definition. It then layers on the first available of the stored user
 * definition, the built-in definition for the theme type, or the stored base definition. Color
 * setters raise the modified flag and name, definition, lock and order setters raise the
 * metaModified flag. update() writes both kinds of change back through static prepared statements
 * that are compiled on first use and shared by every instance until closeStatements(). Static
 * finders walk the groups returned by context.getDeckList(), and loadThemes fills a group from the
 * database.
 */
package app.deck;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import app.model.Color2;
import app.settings.AppHelper;
import app.settings.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class AppTheme
{
	/**
	 * Row key in the Theme table, used in the where clause of update() and delete() and by
	 * findById; insert() replaces it with the row id that SQLite returns.
	 */
	private int themeId;
	private ThemeGroup group;
	private String name;
	/**
	 * Pipe-separated definition strings (see loadFromDefinition); the setters store an empty
	 * string as null, and the constructor prefers userDef over baseDef when both exist.
	 */
	private String baseDef;
	private String userDef;
	/**
	 * When true, getFormattedName shows the name unchanged instead of passing it through
	 * utils.translate; persisted as bit 0x01 of the first metadata blob byte.
	 */
	private boolean plainName;
	/**
	 * Persisted as bit 0x02 of the first metadata blob byte, next to plainName.
	 */
	private boolean locked;
	/**
	 * Either 0..50 or -1, enforced by the constructor; -1 is written to the blob as 99 and read
	 * back as -1 by loadThemes, and a valid value picks a built-in definition through
	 * getDefinitionByIndex.
	 */
	private int themeType;
	private int sortOrder;

	/**
	 * All color fields hold ARGB ints produced by Color2.toArgb and are converted back with new
	 * Color2(int) when exported.
	 */
	int tintColor;
	int searchBarTintColor;
	int toolbarTintColor;
	int barTitleColor;
	int barButtonColor;
	int barLineColor;

	/**
	 * Null when no picture is set, because setPictureName turns an empty string into null and the
	 * exporters write null back out as an empty field.
	 */
	String pictureName;
	int backgroundColor;
	int effect;
	int effectStrength;
	/**
	 * When true, getActiveBackgroundColor returns backgroundColor instead of backgroundColor2.
	 */
	boolean background2UseMaster;
	int backgroundColor2;
	int effect2;
	int effectStrength2;

	int rowColor;
	int rowTopColor;
	int rowBottomColor;
	int rowHighlightColor;
	int lastRowBottomColor;
	int textColor;
	int rightInfoTextColor;
	int rowSelectedColor;
	int sectionHeaderColor1;
	int sectionHeaderTextColor1;
	int statIconColor;

	/**
	 * When true, the getActive* list getters return the first set of row and text colors instead
	 * of the second set.
	 */
	boolean list2UseMaster;
	int rowColor2;
	int rowTopColor2;
	int rowBottomColor2;
	int rowAlternateColor;
	int rowHighlightColor2;
	int lastRowBottomColor2;
	int textColor2;
	int activeCardTextColor;
	int sectionHeaderColor;
	int sectionHeaderTextColor;
	int rowSelectedColor2;

	int headerTextColor;
	int headerTextShadowColor;

	/**
	 * Raised by every color, background and picture setter; update() then regenerates userDef from
	 * the current values before writing.
	 */
	private boolean modified;
	/**
	 * Raised when the name, a definition, the lock or the sort order changes, and also by
	 * setUserDef inside update(); either flag makes update() write the row.
	 */
	private boolean metaModified;

	/**
	 * Static prepared statements that all instances share, compiled from context.getDatabase2()
	 * the first time each is needed and released by closeStatements().
	 */
	private static SQLiteStatement insertStatement;
	private static SQLiteStatement updateStatement;
	private static SQLiteStatement deleteStatement;

	private static final AppHelper utils = AppHelper.getInstance();
	private static final AppSettings context = AppSettings.getInstance();

	/**
	 * Builds the theme in memory only, with nothing written to the database. setName, setBaseDef
	 * and setUserDef run against null fields, so a null or empty argument returns early and the
	 * field stays null.
	 */
	public AppTheme(int themeId, ThemeGroup group, String name, String baseDef, String userDef, boolean plainName, boolean locked, int themeType, int sortOrder)
	{
		this.themeId = themeId;
		this.group = group;
		setName(name);
		setBaseDef(baseDef);
		setUserDef(userDef);
		this.plainName = plainName;
		this.locked = locked;
		// Any type outside 0..50 is stored as -1. For example 51, 99 or -3 all become -1, and -1
		// means no built-in definition is looked up below.
		if (themeType < 0 || themeType > 50) themeType = -1;
		this.themeType = themeType;
		this.sortOrder = sortOrder;

		// Placed after the plain assignment of locked so that this rule wins over the stored lock
		// flag for type 4 in that build.
		if (context.isChineseApp && themeType == 4)
			this.locked = true;

		/* First load the default theme, then apply the stored definition on top */
		loadFromDefinition(getDefinitionByName("Default"));

		// Chooses the definition in priority order. With userDef null and themeType 2, the default
		// edition gets getDefinitionByIndex(2), which returns the "Green" string. With themeType
		// 1, no built-in entry exists, so baseDef is used instead. If that is also null, only the
		// Default values remain.
		String definition = this.userDef;
		if (definition == null)
		{
			if (this.themeType != -1) definition = getDefinitionByIndex(this.themeType);
			if (definition == null) definition = this.baseDef;
		}
		// A definition with fewer than 40 fields changes nothing, so a theme whose stored
		// definition is short keeps the Default colors loaded above. In an edition whose built-in
		// set has no "Default" entry, the fields keep their zero initial values instead.
		if (definition != null) loadFromDefinition(definition);

		// The loads above ran through the setters, which raised both flags; clearing them means a
		// freshly built theme is not rewritten by the next update().
		this.modified = false;
		this.metaModified = false;
	}

	/**
	 * Applies only the keys that are present and leaves every other field at its current value.
	 * Lines are split on newline after carriage returns are removed, so CRLF text from toTabText
	 * reads back correctly. Unknown keys, including the Group and Name header lines, are ignored
	 * by the if chain, and key matching is exact and case-sensitive.
	 */
	public void loadFromTabText(String tabText)
	{
		String[] fields;
		// The -1 limit keeps trailing empty strings, so a final empty line or an empty value after
		// the tab is preserved instead of being dropped.
		String[] lines = tabText.replace("\r", "").split("\n", -1);
		for (String line : lines)
		{
			fields = line.split("\t", -1);
			// Blank separator lines give one field and a value that itself contains a tab gives
			// three or more, and either kind of line is skipped.
			if (fields.length != 2) continue;
			String key = fields[0];
			String value = fields[1];

			// setTintColor also copies the value into the search bar tint. The "Search Bar Tint
			// Color" line, which toTabText writes after this one, therefore overrides that copy
			// when it is present.
			if (key.equals("Tint Color")) this.setTintColor(Color2.parseColor(value).toArgb());
			else if (key.equals("Search Bar Tint Color")) this.setSearchBarTintColor(Color2.parseColor(value).toArgb());
			else if (key.equals("Toolbar Tint Color")) this.setToolbarTintColor(Color2.parseColor(value).toArgb());
			else if (key.equals("Bar Title Color")) this.setBarTitleColor(Color2.parseColor(value).toArgb());
			else if (key.equals("Bar Button Color")) this.setBarButtonColor(Color2.parseColor(value).toArgb());
			else if (key.equals("Bar Line Color")) this.setBarLineColor(Color2.parseColor(value).toArgb());
			else if (key.equals("Picture Name")) this.setPictureName(value.length() == 0 ? null : value);
			else if (key.equals("Background Color")) this.setBackgroundColor(Color2.parseColor(value).toArgb());
			else if (key.equals("Effect")) this.setEffect(utils.parseIntSafe(value));
			else if (key.equals("Effect Strength")) this.setEffectStrength(utils.parseIntSafe(value));
			else if (key.equals("Background 2 Use Master")) this.setBackground2UseMaster(utils.parseIntSafe(value) == 1);
			else if (key.equals("Background Color 2")) this.setBackgroundColor2(Color2.parseColor(value).toArgb());
			else if (key.equals("Effect 2")) this.setEffect2(utils.parseIntSafe(value));
			else if (key.equals("Effect Strength 2")) this.setEffectStrength2(utils.parseIntSafe(value));
			else if (key.equals("Row Color")) this.setRowColor(Color2.parseColor(value).toArgb());
			else if (key.equals("Row Top Color")) this.setRowTopColor(Color2.parseColor(value).toArgb());
			else if (key.equals("Row Bottom Color")) this.setRowBottomColor(Color2.parseColor(value).toArgb());
			else if (key.equals("Row Highlight Color")) this.setRowHighlightColor(Color2.parseColor(value).toArgb());
			else if (key.equals("Last Row Bottom Color")) this.setLastRowBottomColor(Color2.parseColor(value).toArgb());
			else if (key.equals("Text Color")) this.setTextColor(Color2.parseColor(value).toArgb());
			else if (key.equals("Right Info Text Color")) this.setRightInfoTextColor(Color2.parseColor(value).toArgb());
			else if (key.equals("Row Selected Color")) this.setRowSelectedColor(Color2.parseColor(value).toArgb());
			else if (key.equals("Section Header Color 1")) this.setSectionHeaderColor1(Color2.parseColor(value).toArgb());
			else if (key.equals("Section Header Text Color 1")) this.setSectionHeaderTextColor1(Color2.parseColor(value).toArgb());
			else if (key.equals("Stat Icon Color")) this.setStatIconColor(Color2.parseColor(value).toArgb());
			else if (key.equals("List 2 Use Master")) this.setList2UseMaster(utils.parseIntSafe(value) == 1);
			else if (key.equals("Row Color 2")) this.setRowColor2(Color2.parseColor(value).toArgb());
			else if (key.equals("Row Top Color 2")) this.setRowTopColor2(Color2.parseColor(value).toArgb());
			else if (key.equals("Row Bottom Color 2")) this.setRowBottomColor2(Color2.parseColor(value).toArgb());
			else if (key.equals("Row Alternate Color")) this.setRowAlternateColor(Color2.parseColor(value).toArgb());
			else if (key.equals("Row Highlight Color 2")) this.setRowHighlightColor2(Color2.parseColor(value).toArgb());
			else if (key.equals("Last Row Bottom Color 2")) this.setLastRowBottomColor2(Color2.parseColor(value).toArgb());
			else if (key.equals("Text Color 2")) this.setTextColor2(Color2.parseColor(value).toArgb());
			else if (key.equals("Active Card Text Color")) this.setActiveCardTextColor(Color2.parseColor(value).toArgb());
			else if (key.equals("Section Header Color")) this.setSectionHeaderColor(Color2.parseColor(value).toArgb());
			else if (key.equals("Section Header Text Color")) this.setSectionHeaderTextColor(Color2.parseColor(value).toArgb());
			else if (key.equals("Row Selected Color 2")) this.setRowSelectedColor2(Color2.parseColor(value).toArgb());
			else if (key.equals("Header Text Color")) this.setHeaderTextColor(Color2.parseColor(value).toArgb());
			else if (key.equals("Header Text Shadow Color")) this.setHeaderTextShadowColor(Color2.parseColor(value).toArgb());
		}
	}

	/* Exports the theme as tab separated key/value lines, readable by loadFromTabText */
	public String toTabText()
	{
		// Writes Group and Name first, then every setting in the same key spelling that
		// loadFromTabText matches. Empty strings become blank separator lines, and the whole text
		// is joined with CRLF. Locale.US keeps the %d numbers in ASCII digits regardless of the
		// device locale.
		ArrayList<String> lines = new ArrayList<>();
		// group must be non-null here; the name is written unchanged and may print as "null" when
		// unset.
		lines.add(String.format(Locale.US, "%s\t%s", "Group", this.group.getName()));
		lines.add(String.format(Locale.US, "%s\t%s", "Name", this.name));
		lines.add("");
		lines.add(String.format(Locale.US, "%s\t%s", "Tint Color", new Color2(tintColor).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Search Bar Tint Color", new Color2(searchBarTintColor).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Toolbar Tint Color", new Color2(toolbarTintColor).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Bar Title Color", new Color2(barTitleColor).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Bar Button Color", new Color2(barButtonColor).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Bar Line Color", new Color2(barLineColor).toCssString()));
		lines.add("");
		// A null picture is written as an empty value, which loadFromTabText turns back into null.
		lines.add(String.format(Locale.US, "%s\t%s", "Picture Name", (pictureName == null ? "" : pictureName)));
		lines.add("");
		lines.add(String.format(Locale.US, "%s\t%s", "Background Color", new Color2(backgroundColor).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%d", "Effect", effect));
		lines.add(String.format(Locale.US, "%s\t%d", "Effect Strength", effectStrength));
		lines.add("");
		// Booleans are written as 1 or 0 because the loaders treat only a parsed value of exactly
		// 1 as true.
		lines.add(String.format(Locale.US, "%s\t%d", "Background 2 Use Master", background2UseMaster ? 1 : 0));
		lines.add(String.format(Locale.US, "%s\t%s", "Background Color 2", new Color2(backgroundColor2).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%d", "Effect 2", effect2));
		lines.add(String.format(Locale.US, "%s\t%d", "Effect Strength 2", effectStrength2));
		lines.add("");
		lines.add(String.format(Locale.US, "%s\t%s", "Row Color", new Color2(rowColor).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Row Top Color", new Color2(rowTopColor).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Row Bottom Color", new Color2(rowBottomColor).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Row Highlight Color", new Color2(rowHighlightColor).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Last Row Bottom Color", new Color2(lastRowBottomColor).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Text Color", new Color2(textColor).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Right Info Text Color", new Color2(rightInfoTextColor).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Row Selected Color", new Color2(rowSelectedColor).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Section Header Color 1", new Color2(sectionHeaderColor1).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Section Header Text Color 1", new Color2(sectionHeaderTextColor1).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Stat Icon Color", new Color2(statIconColor).toCssString()));
		lines.add("");
		lines.add(String.format(Locale.US, "%s\t%d", "List 2 Use Master", list2UseMaster ? 1 : 0));
		lines.add(String.format(Locale.US, "%s\t%s", "Row Color 2", new Color2(rowColor2).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Row Top Color 2", new Color2(rowTopColor2).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Row Bottom Color 2", new Color2(rowBottomColor2).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Row Alternate Color", new Color2(rowAlternateColor).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Row Highlight Color 2", new Color2(rowHighlightColor2).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Last Row Bottom Color 2", new Color2(lastRowBottomColor2).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Text Color 2", new Color2(textColor2).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Active Card Text Color", new Color2(activeCardTextColor).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Section Header Color", new Color2(sectionHeaderColor).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Section Header Text Color", new Color2(sectionHeaderTextColor).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Row Selected Color 2", new Color2(rowSelectedColor2).toCssString()));
		lines.add("");
		lines.add(String.format(Locale.US, "%s\t%s", "Header Text Color", new Color2(headerTextColor).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Header Text Shadow Color", new Color2(headerTextShadowColor).toCssString()));
		// The CRLF endings are removed again by loadFromTabText before it splits on newline, so
		// export and import round-trip.
		return utils.joinList(lines, "\r\n");
	}

	/*
	 * A definition is pipe separated: the theme name followed by 39 values.
	 */
	public void loadFromDefinition(String definition)
	{
		// Fields are read purely by position. Field 0, the name, is never used. Anything after
		// field 39 is ignored. When there are fewer than 40 fields the method returns before
		// touching any setting, so a partial definition never leaves a half-applied theme.
		String[] colors;

		// A null definition becomes an empty string, which splits into a single field and takes
		// the early return below.
		if (definition == null) definition = "";
		// The pipe is escaped because split takes a regular expression, and -1 keeps trailing
		// empty fields so positions stay fixed even when the last values are empty.
		colors = definition.split("\\|", -1);

		if (colors.length < 40) return;

		// setTintColor also sets the search bar tint, and the next line then overwrites it with
		// field 2, so both fields end up as stored.
		this.setTintColor(Color2.parseColor(colors[1]).toArgb());
		this.setSearchBarTintColor(Color2.parseColor(colors[2]).toArgb());
		this.setToolbarTintColor(Color2.parseColor(colors[3]).toArgb());
		this.setBarTitleColor(Color2.parseColor(colors[4]).toArgb());
		this.setBarButtonColor(Color2.parseColor(colors[5]).toArgb());
		this.setBarLineColor(Color2.parseColor(colors[6]).toArgb());
		// An empty picture field, as in most built-in definitions, is stored as null by
		// setPictureName.
		this.setPictureName(colors[7]);
		this.setBackgroundColor(Color2.parseColor(colors[8]).toArgb());
		this.setEffect(utils.parseIntSafe(colors[9]));
		this.setEffectStrength(utils.parseIntSafe(colors[10]));
		// Only a field that parses to exactly 1 turns the flag on; "0", an empty string or any
		// other number leaves it false.
		this.setBackground2UseMaster(utils.parseIntSafe(colors[11]) == 1);
		this.setBackgroundColor2(Color2.parseColor(colors[12]).toArgb());
		this.setEffect2(utils.parseIntSafe(colors[13]));
		this.setEffectStrength2(utils.parseIntSafe(colors[14]));
		this.setRowColor(Color2.parseColor(colors[15]).toArgb());
		this.setRowTopColor(Color2.parseColor(colors[16]).toArgb());
		this.setRowBottomColor(Color2.parseColor(colors[17]).toArgb());
		this.setRowHighlightColor(Color2.parseColor(colors[18]).toArgb());
		this.setLastRowBottomColor(Color2.parseColor(colors[19]).toArgb());
		this.setTextColor(Color2.parseColor(colors[20]).toArgb());
		this.setRightInfoTextColor(Color2.parseColor(colors[21]).toArgb());
		this.setRowSelectedColor(Color2.parseColor(colors[22]).toArgb());
		this.setSectionHeaderColor1(Color2.parseColor(colors[23]).toArgb());
		this.setSectionHeaderTextColor1(Color2.parseColor(colors[24]).toArgb());
		this.setStatIconColor(Color2.parseColor(colors[25]).toArgb());
		this.setList2UseMaster(utils.parseIntSafe(colors[26]) == 1);
		this.setRowColor2(Color2.parseColor(colors[27]).toArgb());
		this.setRowTopColor2(Color2.parseColor(colors[28]).toArgb());
		this.setRowBottomColor2(Color2.parseColor(colors[29]).toArgb());
		this.setRowAlternateColor(Color2.parseColor(colors[30]).toArgb());
		this.setRowHighlightColor2(Color2.parseColor(colors[31]).toArgb());
		this.setLastRowBottomColor2(Color2.parseColor(colors[32]).toArgb());
		this.setTextColor2(Color2.parseColor(colors[33]).toArgb());
		this.setActiveCardTextColor(Color2.parseColor(colors[34]).toArgb());
		this.setSectionHeaderColor(Color2.parseColor(colors[35]).toArgb());
		this.setSectionHeaderTextColor(Color2.parseColor(colors[36]).toArgb());
		this.setRowSelectedColor2(Color2.parseColor(colors[37]).toArgb());
		this.setHeaderTextColor(Color2.parseColor(colors[38]).toArgb());
		this.setHeaderTextShadowColor(Color2.parseColor(colors[39]).toArgb());
	}

	/**
	 * Persists pending changes to the theme's existing row, identified by themeId, so the row must
	 * already exist through insert() or loadThemes.
	 */
	public void update()
	{
		/* No update necessary */
		if (this.modified == false && this.metaModified == false) return;

		/* Colors changed, so store the current settings as the user def */
		if (this.modified) this.setUserDef(this.toDefinitionString());

		// Compiled only once per process until closeStatements() clears it; failures to prepare or
		// execute are reported through utils.crashWithMessage.
		if (updateStatement == null) try { updateStatement = context.getDatabase2().compileStatement("update Theme set Name = ?, BaseDef = ?, UserDef = ?, Blob1 = ?, SortOrder = ? where ThemeID = ?"); }
			catch (SQLException ex) { utils.crashWithMessage("Failed to prepare statement (appTheme update) with message: " + ex.getLocalizedMessage()); }

		// Eight-byte metadata blob: byte 0 carries the flag bits, byte 1 the theme type, and the
		// remaining bytes stay zero. loadThemes reads it back at column 7.
		byte[] metaBlob = new byte[8];
		for (int ii = 0; ii < metaBlob.length; ii++)
			metaBlob[ii] = 0;
		// For example plainName true and locked false give 0x01, and both true give 0x03.
		metaBlob[0] = (byte)((plainName ? 0x01 : 0x00) + (locked ? 0x02 : 0x00));
		// A theme type of -1 is stored as 99, which loadThemes maps back to -1 because it is above
		// 50; a type from 0 to 50 is stored as itself.
		metaBlob[1] = (byte)(themeType == -1 ? 99 : themeType);

		// Null strings are bound as empty strings, and the setters and constructor turn those
		// empty values back into null when the row is loaded.
		updateStatement.bindString(1, (name == null ? "" : name));
		updateStatement.bindString(2, (baseDef == null ? "" : baseDef));
		updateStatement.bindString(3, (userDef == null ? "" : userDef));
		updateStatement.bindBlob(4, metaBlob);
		updateStatement.bindLong(5, sortOrder);
		updateStatement.bindLong(6, this.themeId);
		try { updateStatement.execute(); }
			catch (SQLException ex) { utils.crashWithMessage("Failed to execute query (appTheme update) with message: " + ex.getLocalizedMessage()); }
		// Clearing the bindings leaves the shared statement empty for the next theme that uses it.
		updateStatement.clearBindings();
		// Both flags are reset only after the write, so a failed execute that does not stop the
		// program leaves them set for another attempt.
		this.modified = false;
		this.metaModified = false;
	}

	/* Makes the current settings the base def and drops the user def */
	public void saveAsBaseDef()
	{
		// The definition must be captured before userDef is cleared. metaModified forces update()
		// to write even though no color changed. modified is cleared so that update() does not
		// regenerate userDef from the colors and undo the null just set.
		this.setBaseDef(this.toDefinitionString());
		this.setUserDef(null);
		this.modified = false;
		this.metaModified = true;
		this.update();
	}

	/* Drops the user def so the theme falls back to its base def */
	public void clearUserDef()
	{
		// Only the stored userDef is removed and the in-memory colors are left unchanged; the base
		// definition takes effect the next time the constructor runs for this row.
		this.setUserDef(null);
		this.modified = false;
		this.metaModified = true;
		this.update();
	}

	/**
	 * Adds a new row for this theme under its group and takes the generated id. The binding
	 * positions match the column order that loadThemes reads: name at 3, baseDef at 4, userDef at
	 * 5, blob at 7 and sort order at 8.
	 */
	public void insert()
	{
		if (insertStatement == null) try { insertStatement = context.getDatabase2().compileStatement("insert into Theme values (?, ?, ?, ?, ?, ?, ?, ?, ?)"); }
			catch (SQLException ex) { utils.crashWithMessage("Failed to prepare statement (appTheme insert) with message: " + ex.getLocalizedMessage()); }

		// Built exactly as in update(), so a row written by either method decodes the same way in
		// loadThemes.
		byte[] metaBlob = new byte[8];
		for (int ii = 0; ii < metaBlob.length; ii++)
			metaBlob[ii] = 0;
		metaBlob[0] = (byte)((plainName ? 0x01 : 0x00) + (locked ? 0x02 : 0x00));
		metaBlob[1] = (byte)(themeType == -1 ? 99 : themeType);

		// Parameter 1 is left unbound, so SQLite supplies NULL for it. Parameter 2 stores the
		// group id that loadThemes later matches against ParentID.
		insertStatement.bindLong(2, this.group.getThemeId());
		// Stores 4 as the row's ThemeType, the only type that loadThemes selects.
		insertStatement.bindLong(3, 4);
		insertStatement.bindString(4, (name == null ? "" : name));
		insertStatement.bindString(5, (baseDef == null ? "" : baseDef));
		insertStatement.bindString(6, (userDef == null ? "" : userDef));
		insertStatement.bindString(7, "");
		insertStatement.bindBlob(8, metaBlob);
		insertStatement.bindLong(9, sortOrder);
		// executeInsert returns the new row id as a long, which is narrowed to int and becomes the
		// key for later update() and delete() calls.
		try { this.themeId = (int)insertStatement.executeInsert(); }
			catch (SQLException ex) { utils.crashWithMessage("Failed to execute query (appTheme insert) with message: " + ex.getLocalizedMessage()); }
		insertStatement.clearBindings();
		this.modified = false;
		this.metaModified = false;
	}

	/**
	 * Removes only the database row; the theme stays in its group's item list and in any other
	 * references until the caller removes it.
	 */
	public void delete()
	{
		if (deleteStatement == null) try { deleteStatement = context.getDatabase2().compileStatement("delete from Theme where ThemeID = ?"); }
			catch (SQLException ex) { utils.crashWithMessage("Failed to prepare statement (appTheme delete) with message: " + ex.getLocalizedMessage()); }

		deleteStatement.bindLong(1, this.themeId);
		try { deleteStatement.execute(); }
			catch (SQLException ex) { utils.crashWithMessage("Failed to execute query (appTheme delete) with message: " + ex.getLocalizedMessage()); }
		deleteStatement.clearBindings();
	}

	/**
	 * Serialises the current values into the 40-field layout that loadFromDefinition reads. Fields
	 * 1 to 39 appear in exactly the order of those setter calls. The last field has no trailing
	 * pipe, so splitting yields 40 fields and not 41.
	 */
	public String toDefinitionString()
	{
		// @formatter:off
		String def;

		def = "";
		// Pipes are removed from the display name so it cannot shift the later field positions. A
		// null display name is written as the text "null" by String.valueOf, and that field is
		// never read back.
		def += String.format(Locale.US, "%s|", String.valueOf(getDisplayName()).replace("|", ""));

		def += String.format(Locale.US, "%s|", new Color2(tintColor).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(searchBarTintColor).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(toolbarTintColor).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(barTitleColor).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(barButtonColor).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(barLineColor).toCssString());

		// A null picture becomes an empty field, which setPictureName stores as null again when
		// the definition is loaded.
		def += String.format(Locale.US, "%s|", (pictureName == null ? "" : pictureName));
		def += String.format(Locale.US, "%s|", new Color2(backgroundColor).toCssString());
		def += String.format(Locale.US, "%d|", effect);
		def += String.format(Locale.US, "%d|", effectStrength);
		// Booleans are written as 1 or 0, matching the test for exactly 1 in loadFromDefinition.
		def += String.format(Locale.US, "%d|", background2UseMaster ? 1 : 0);
		def += String.format(Locale.US, "%s|", new Color2(backgroundColor2).toCssString());
		def += String.format(Locale.US, "%d|", effect2);
		def += String.format(Locale.US, "%d|", effectStrength2);

		def += String.format(Locale.US, "%s|", new Color2(rowColor).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(rowTopColor).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(rowBottomColor).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(rowHighlightColor).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(lastRowBottomColor).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(textColor).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(rightInfoTextColor).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(rowSelectedColor).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(sectionHeaderColor1).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(sectionHeaderTextColor1).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(statIconColor).toCssString());

		def += String.format(Locale.US, "%d|", list2UseMaster ? 1 : 0);
		def += String.format(Locale.US, "%s|", new Color2(rowColor2).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(rowTopColor2).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(rowBottomColor2).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(rowAlternateColor).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(rowHighlightColor2).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(lastRowBottomColor2).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(textColor2).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(activeCardTextColor).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(sectionHeaderColor).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(sectionHeaderTextColor).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(rowSelectedColor2).toCssString());

		def += String.format(Locale.US, "%s|", new Color2(headerTextColor).toCssString());
		def += String.format(Locale.US, "%s", new Color2(headerTextShadowColor).toCssString());

		return def;
	}

	/************************************************************************************************************************
	 * Basic properties
	 ************************************************************************************************************************/
	public int getThemeId()
	{
		return this.themeId;
	}

	/**
	 * Only an actual change raises metaModified, so setting the same lock again does not cause a
	 * database write.
	 */
	public void setLocked(boolean locked)
	{
		if (this.locked == locked) return;
		this.locked = locked;
		this.metaModified = true;
	}

	/**
	 * Like setLocked, an unchanged value leaves the flags alone; the new order reaches the
	 * database on the next update().
	 */
	public void setSortOrder(int sortOrder)
	{
		if (this.sortOrder == sortOrder) return;
		this.sortOrder = sortOrder;
		this.metaModified = true;
	}

	/**
	 * Returns the first theme of the first group that has any items, skipping empty groups, and
	 * returns null only when no group holds a theme. The find methods below fall back to it.
	 */
	public static AppTheme findFirst()
	{
		for (ThemeGroup group : context.getDeckList())
			for (AppTheme theme : group.getItems())
			{
				return theme;
			}
		return null;
	}

	/**
	 * Appends every type-4 row whose ParentID equals the group's id, in ascending SortOrder, to
	 * the group's existing item list without clearing it first. Each row goes through the full
	 * constructor, so its definition is resolved at load time.
	 */
	public static void loadThemes(ThemeGroup group)
	{
		boolean plainName;
		boolean locked;

		// The group id is an int, so concatenating it into the query text gives a plain number.
		Cursor csrThemes = AppSettings.getInstance().getDatabase2().rawQuery("select * from Theme where ThemeType = 4 and ParentID = " + group.getThemeId() + " order by SortOrder", null);
		while (csrThemes.moveToNext())
		{
			// Column 7 is the metadata blob written by insert() and update(), which holds at least
			// the two bytes read here.
			byte[] metaBlob = csrThemes.getBlob(7);
			plainName = ((metaBlob[0] & 0x01) != 0);
			locked = ((metaBlob[0] & 0x02) != 0);
			// Java bytes are signed, so stored values 128 to 255 read as negative and pass this
			// test. The constructor then turns any negative value into -1. For example a stored 99
			// becomes -1 here, and a stored 200 reads as -56 and becomes -1 in the constructor.
			byte themeType = metaBlob[1]; if (themeType > 50) themeType = (byte) -1;

			// Column positions: 0 id, 3 name, 4 base definition, 5 user definition and 8 sort
			// order, matching the insert bindings.
			AppTheme theme = new AppTheme(csrThemes.getInt(0), group, csrThemes.getString(3),
				csrThemes.getString(4), csrThemes.getString(5), plainName, locked, themeType, csrThemes.getInt(8));
			// Rows named exactly "Poppies" are still constructed but are never added, so the
			// finders cannot return them.
			if ("Poppies".equals(theme.getName()) == false) group.getItems().add(theme);
		}
		csrThemes.close();
	}

	public boolean isBackground2UseMaster()
	{
		return this.background2UseMaster;
	}

	public boolean isList2UseMaster()
	{
		return this.list2UseMaster;
	}

	public void setList2UseMaster(boolean value)
	{
		// Same pattern as the other setters: only a real change raises modified and notifies the
		// deck database, and the skin-changed flag is set only when a deck database exists.
		if (this.list2UseMaster != value) { this.list2UseMaster = value; this.modified = true; onRowColorChanged(); if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public boolean isPlainName()
	{
		return this.plainName;
	}

	public boolean isLocked()
	{
		return this.locked;
	}

	public int getThemeType()
	{
		return this.themeType;
	}

	public int getSortOrder()
	{
		return this.sortOrder;
	}

	public boolean isModified()
	{
		return this.modified;
	}

	public ThemeGroup getGroup()
	{
		return this.group;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String value)
	{
		// The comparison treats null and empty as equal, so a null value returns here whenever the
		// current name is null or empty. A non-null value continues even when it differs from the
		// current name only by commas.
		if ((this.name == null ? "" : this.name).equals(value == null ? "" : value)) return;

		value = value.replace(",", ""); /* Remove commas */

		// Example: "Sea, Sky" is stored as "Sea Sky", and a value that is empty after comma
		// removal is stored as null.
		this.name = value == null || value.length() == 0 ? null : value;
		this.metaModified = true;
	}

	public String getUserDef()
	{
		return this.userDef;
	}

	public void setUserDef(String value)
	{
		// null and "" count as the same definition, so clearing an already empty userDef raises no
		// flag.
		if ((this.userDef == null ? "" : this.userDef).equals(value != null ? value : "")) return;
		this.userDef = value == null || value.length() == 0 ? null : value;
		this.metaModified = true;
	}

	public String getBaseDef()
	{
		return this.baseDef;
	}

	public void setBaseDef(String baseDef)
	{
		// Same normalisation as setUserDef: an empty base definition is stored as null and only a
		// real change raises metaModified.
		if ((this.baseDef == null ? "" : this.baseDef).equals(baseDef != null ? baseDef : "")) return;
		this.baseDef = baseDef == null || baseDef.length() == 0 ? null : baseDef;
		this.metaModified = true;
	}

	public static String getDefinitionByName(String name)
	{
		// An index of -1 matches no index test in buildDefinition, so only the name can select an
		// entry.
		return buildDefinition(name, -1);
	}

	public static String getDefinitionByIndex(int index)
	{
		// A null name becomes an empty string inside buildDefinition, which matches no name, so
		// only the index selects an entry.
		return buildDefinition(null, index);
	}

	/**
	 * Returns a built-in 40-field definition string or null. Exactly one edition set is searched,
	 * chosen in the order chalkboardEdition, encryptResponses, altGoalMode, then the general set.
	 * Within the set, the first line whose exact, case-sensitive name or index matches wins. Names
	 * from other sets are not found, so in the Chalkboard edition "Default" returns null.
	 */
	private static String buildDefinition(String name, int index)
	{
		String nameLower = "";

		if (name != null) nameLower = name;

		// @formatter:off
		if (context.chalkboardEdition)
		{
			if (nameLower.equals("Chalkboard - Dark") || index == 0) return "Chalkboard - Dark|0 0 0 0.000|0 0 0 0.000|0.000 0.000 0.020 0.000|1 1 1 1|1 1 1 0.900|0 0 0 1|Chalkboard|0 0 0 0.300|0|0|1|0 0 0 0.000|0|0|0 0 0 0.300|1 1 1 0.150|0 0 0 0.650|1.000 0.980 0.700 0.100|0 0 0 0.400|1 1 1 1|1 1 1 0.600|1.000 0.750 0.150|0.550 0.620 0.750|1 1 1 1|1.000 0.980 0.850 0.350|1|0 0 0 0.300|1 1 1 0.150|0 0 0 0.650|0 0 0 0.300|1.000 0.980 0.700 0.100|0 0 0 0.400|1 1 1 1|1.000 0.980 0.800|0.300 0.460 0.430 0.950|1 1 1 1|1.000 0.750 0.150|1 1 1 1|1 1 1 1";
			if (nameLower.equals("Chalkboard - Light") || index == 1) return "Chalkboard - Light|0 0 0 0.100|0 0 0 0.100|0 0 0 0.100|1 1 1 1|1 1 1 1|0 0 0 1|Chalkboard|0 0 0 0.000|0|0|1|0 0 0 0.000|0|0|1 1 1 1|1 1 1 1|1 1 1 0.600|1.000 0.980 0.850|0 0 0 0.150|0 0 0 1|0.500 0.500 0.500|1.000 0.750 0.150|0.550 0.620 0.750|1 1 1 1|0.250 0.400 0.500|1|1 1 1 1|1 1 1 1|1 1 1 0.600|1 1 1 1|1.000 0.980 0.850|0 0 0 0.150|0 0 0 1|0.100 0.200 0.500|0.370 0.550 0.510|1 1 1 1|1.000 0.750 0.150|1 1 1 1|1 1 1 1";
		}
		else if (context.encryptResponses)
		{
			if (nameLower.equals("Blue Burst") || index == 0) return "Blue Burst|0.000 0.100 0.240|0.080 0.180 0.350|0.000 0.100 0.240|1 1 1 1|1 1 1 1|0 0 0 1||0.020 0.120 0.260|0|0|0|0.840 0.870 0.960|0|0|0.000 0.070 0.150|1 1 1 1|0 0 0 1|0.000 0.200 0.440 0.500|0 0 0 1|1 1 1 1|0.590 0.730 0.860|1.000 0.750 0.150|0.550 0.620 0.750|1 1 1 1|0.470 0.550 0.660|0|1 1 1 1|1 1 1 1|0.850 0.850 0.850|0.960 0.970 1.000|1.000 0.980 0.850|0.800 0.800 0.800|0 0 0 1|0.100 0.200 0.500|0.550 0.620 0.750|1 1 1 1|1.000 0.750 0.150|0.050 0.150 0.250|1 1 1 1";
		}
		else if (context.altGoalMode)
		{
			if (nameLower.equals("Red Theme") || index == 0) return "Red Theme|0.760 0.070 0.180|0.760 0.070 0.180|0.760 0.070 0.180|1 1 1 1|1 1 1 1|0 0 0 1||0.870 0.870 0.890|0|0|1|0.840 0.870 0.960|0|0|1 1 1 1|1 1 1 1|0.850 0.850 0.850|1.000 0.980 0.850|0.800 0.800 0.800|0 0 0 1|0.500 0.500 0.500|1.000 0.750 0.150|0.550 0.620 0.750|1 1 1 1|0.470 0.550 0.660|1|1 1 1 1|1 1 1 1|0.850 0.850 0.850|0.960 0.970 1.000|1.000 0.980 0.850|0.800 0.800 0.800|0 0 0 1|0.100 0.200 0.500|0.950 0.500 0.520|1 1 1 1|1.000 0.750 0.150|0.050 0.150 0.250|1 1 1 1";
		}
		else
		{
			if (nameLower.equals("Blue Abstract") || index == 7) return "Blue Abstract|0 0 0 0.150|0 0 0 0.150|0 0 0 0.150|1 1 1 1|1 1 1 1|0 0 0 1|Blue Abstract|0.500 0.560 0.760 0.500|3|5|1|0 0 0 0.000|0|0|1 1 1 1|1 1 1 1|0.600 0.750 0.950 0.650|1.000 0.980 0.850|0 0 0 0.150|0 0 0 1|0.500 0.500 0.500|1.000 0.750 0.150|0.550 0.620 0.750|1 1 1 1|0.250 0.400 0.500|1|1 1 1 1|1 1 1 1|0.600 0.750 0.950 0.650|0.960 0.970 1.000|1.000 0.980 0.850|0 0 0 0.150|0 0 0 1|0.100 0.200 0.500|0.350 0.550 0.700 0.950|1 1 1 1|1.000 0.750 0.150|1 1 1 1|1 1 1 1";
			if (nameLower.equals("Chalkboard") || index == 10) return "Chalkboard|0 0 0 0.000|0 0 0 0.000|0.000 0.000 0.020 0.000|1 1 1 1|1 1 1 0.900|0 0 0 1|Chalkboard|0 0 0 0.300|0|0|1|0 0 0 0.000|0|0|0 0 0 0.300|1 1 1 0.150|0 0 0 0.650|1.000 0.980 0.700 0.100|0 0 0 0.400|1 1 1 1|1 1 1 0.600|1.000 0.750 0.150|0.550 0.620 0.750|1 1 1 1|1.000 0.980 0.850 0.350|1|0 0 0 0.300|1 1 1 0.150|0 0 0 0.650|0 0 0 0.300|1.000 0.980 0.700 0.100|0 0 0 0.400|1 1 1 1|1.000 0.980 0.800|0.300 0.460 0.430 0.950|1 1 1 1|1.000 0.750 0.150|1 1 1 1|1 1 1 1";
			// "Custom__" and index 100 are served the same string as "Default". The general set
			// has no entry for index 1, so a theme of type 1 falls back to its base definition in
			// the constructor.
			if (nameLower.equals("Default") || index == 0 || nameLower.equals("Custom__") || index == 100) return "Default|0.350 0.440 0.600|0.350 0.440 0.600|0.350 0.440 0.600|1 1 1 1|1 1 1 1|0 0 0 1||0.840 0.870 0.960|0|0|1|0.840 0.870 0.960|0|0|1 1 1 1|1 1 1 1|0.850 0.850 0.850|1.000 0.980 0.850|0.800 0.800 0.800|0 0 0 1|0.500 0.500 0.500|1.000 0.750 0.150|0.550 0.620 0.750|1 1 1 1|0.470 0.550 0.660|1|1 1 1 1|1 1 1 1|0.850 0.850 0.850|0.960 0.970 1.000|1.000 0.980 0.850|0.800 0.800 0.800|0 0 0 1|0.100 0.200 0.500|0.550 0.620 0.750|1 1 1 1|1.000 0.750 0.150|0.050 0.150 0.250|1 1 1 1";
			if (nameLower.equals("Dark Blue") || index == 4) return "Dark Blue|0.000 0.100 0.240|0.100 0.200 0.350|0.000 0.100 0.240|1 1 1 1|1 1 1 1|0 0 0 1||0.000 0.140 0.320|1|70|0|0.650 0.690 0.800|0|6|0.000 0.080 0.180 0.500|0.000 0.340 0.560 0.180|0 0 0 1|0.000 0.200 0.440 0.500|0 0 0 1|1 1 1 1|0.690 0.790 0.860|1.000 0.750 0.150|0.550 0.620 0.750|1 1 1 1|0.470 0.550 0.660|0|1 1 1 1|1 1 1 1|0.850 0.850 0.850|0.900 0.920 0.960|1.000 0.980 0.850|0.800 0.800 0.800|0 0 0 1|0.100 0.200 0.500|0.480 0.550 0.720|1 1 1 1|1.000 0.750 0.150|0.000 0.000 0.150|0.900 0.940 1.000";
			if (nameLower.equals("Green") || index == 2) return "Green|0.400 0.470 0.170|0.400 0.470 0.170|0.400 0.470 0.170|1 1 1 1|1 1 1 1|0 0 0 1||0.890 0.870 0.830|0|10|1|0.890 0.870 0.830|0|10|1 1 1 1|1 1 1 1|0.850 0.850 0.850|1.000 0.980 0.850|0.800 0.800 0.800|0 0 0 1|0.500 0.500 0.500|1.000 0.750 0.150|0.550 0.620 0.750|1 1 1 1|0.470 0.550 0.660|1|1 1 1 1|1 1 1 1|0.850 0.850 0.850|0.970 0.970 0.960|1.000 0.980 0.850|0.800 0.800 0.800|0 0 0 1|0.100 0.200 0.500|0.550 0.630 0.370|1 1 1 1|1.000 0.750 0.150|0.250 0.280 0.250|1 1 1 1";
			if (nameLower.equals("Marine / Tan") || index == 3) return "Marine / Tan|0.230 0.440 0.500|0.230 0.440 0.500|0.230 0.440 0.500|1 1 1 1|1 1 1 1|0 0 0 1||0.900 0.870 0.830|0|12|1|0.900 0.870 0.830|0|12|1 1 1 1|1 1 1 1|0.850 0.850 0.850|1.000 0.980 0.850|0.800 0.800 0.800|0 0 0 1|0.500 0.500 0.500|1.000 0.750 0.150|0.550 0.620 0.750|1 1 1 1|0.470 0.550 0.660|1|1 1 1 1|1 1 1 1|0.850 0.850 0.850|0.970 0.980 0.990|1.000 0.980 0.850|0.800 0.800 0.800|0 0 0 1|0.100 0.200 0.500|0.440 0.600 0.660|1 1 1 1|1.000 0.750 0.150|0.050 0.200 0.280|1 1 1 1";
			// This entry can still be returned by name or index 8, even though loadThemes keeps
			// rows named "Poppies" out of the groups.
			if (nameLower.equals("Poppies") || index == 8) return "Poppies|0.050 0.000 0.000 0.160|0.050 0.000 0.000 0.160|0 0 0 0.100|1 1 1 1|1 1 1 1|0 0 0 1|Poppy|0 0 0 0.000|3|12|1|0 0 0 0.000|0|0|1 1 1 0.750|1 1 1 1|0 0 0 0.000|0.760 0.860 1.000|0 0 0 0.120|0 0 0 1|0.250 0.300 0.500|1.000 0.700 0.000|0.550 0.620 0.750|1 1 1 1|0.000 0.000 0.300|1|1 1 1 0.750|1 1 1 1|0 0 0 0.000|1 1 1 0.750|0.760 0.860 1.000|0 0 0 0.120|0 0 0 1|0.100 0.200 0.500|0.220 0.390 0.660 0.900|1 1 1 1|1.000 0.700 0.000|1 1 1 1|1 1 1 1";
			if (nameLower.equals("Space") || index == 9) return "Space|1 1 1 0.070|1 1 1 0.070|0 0 0 0|1 1 1 1|1 1 1 0.750|0 0 0 1|Space Blur|0 0 0 0.000|0|0|1|0 0 0 0.000|0|0|0 0 0 0.350|0.200 0.260 0.320 0.500|0.200 0.260 0.320 0.500|0.020 0.100 0.200 0.400|0 0 0 0.700|1 1 1 1|1.000 0.600 0.000|1.000 0.600 0.000|0.550 0.620 0.750|1 1 1 1|0.470 0.550 0.660|1|0 0 0 0.350|0.200 0.260 0.320 0.500|0.200 0.260 0.320 0.500|0 0 0 0.350|0.020 0.100 0.200 0.400|0 0 0 0.700|1 1 1 1|1.000 0.600 0.000|0.200 0.260 0.320|1.000 0.600 0.000|1.000 0.600 0.000|1 1 1 0.600|1 1 1 1";
			if (nameLower.equals("Sunburst") || index == 5) return "Sunburst|0.100 0.060 0.000|0.670 0.580 0.430|0.100 0.060 0.000|1 1 1 1|1 1 1 1|0 0 0 1||0.780 0.550 0.040|1|85|0|0.870 0.830 0.770|0|8|0.050 0.020 0.000 0.600|0 0 0 0.420|0 0 0 0.900|0.220 0.130 0.000 0.600|0 0 0 0.950|1 1 1 1|0.780 0.760 0.700|1.000 0.750 0.150|0.550 0.620 0.750|1 1 1 1|0.470 0.550 0.660|0|1.000 0.990 0.980|1 1 1 1|0.850 0.850 0.850|0.990 0.970 0.950|1.000 0.980 0.850|0.800 0.800 0.800|0 0 0 1|0.100 0.200 0.500|0.830 0.740 0.590|1 1 1 1|1.000 0.750 0.150|0.230 0.150 0.040|1 1 1 1";
			if (nameLower.equals("White") || index == 6) return "White|0.970 0.970 0.970|0.970 0.970 0.970|0.970 0.970 0.970|0 0 0 1|0.000 0.480 1.000|0.650 0.650 0.670||0.940 0.940 0.960|0|0|1|0.940 0.940 0.960|0|0|1 1 1 1|1 1 1 1|0.780 0.780 0.800|1.000 0.980 0.850|0.780 0.780 0.800|0 0 0 1|0.500 0.500 0.500|1.000 0.750 0.150|0.550 0.620 0.750|1 1 1 1|0.470 0.550 0.660|1|1 1 1 1|1 1 1 1|0.850 0.850 0.850|1 1 1 1|1.000 0.980 0.850|0.800 0.800 0.800|0 0 0 1|0.100 0.200 0.500|0.900 0.900 0.910|0 0 0 1|1.000 0.750 0.150|0.320 0.320 0.320|1 1 1 1";
		}

		// Reached when nothing matched; loadFromDefinition treats the null as empty and leaves the
		// theme unchanged.
		return null;
		// @formatter:on
	}

	/**
	 * Matches the exact display name, so for a non-Basic, non-Other group the group prefix must be
	 * included. For example, "Nature - Sky" finds theme "Sky" in group "Nature". An unmatched name
	 * returns findFirst(), so the result is null only when no group holds a theme. name must be
	 * non-null.
	 */
	public static AppTheme findByName(String name)
	{
		for (ThemeGroup group : context.getDeckList())
			for (AppTheme theme : group.getItems())
			{
				if (name.equals(theme.getDisplayName())) return theme;
			}
		return findFirst();
	}

	/**
	 * Linear search over all groups; an unknown id falls back to findFirst() instead of returning
	 * null.
	 */
	public static AppTheme findById(int id)
	{
		for (ThemeGroup group : context.getDeckList())
			for (AppTheme theme : group.getItems())
			{
				if (theme.getThemeId() == id) return theme;
			}
		return findFirst();
	}

	/**
	 * Returns the first theme whose type equals the argument, searching in group and item order.
	 * Passing -1 matches a theme without a built-in type. No match falls back to findFirst().
	 */
	public static AppTheme findByType(int type)
	{
		for (ThemeGroup group : context.getDeckList())
			for (AppTheme theme : group.getItems())
			{
				if (theme.getThemeType() == type) return theme;
			}
		return findFirst();
	}

	/**
	 * Closes whichever statements exist and nulls all three, so the next insert, update or delete
	 * compiles a fresh statement against whatever context.getDatabase2() returns then.
	 */
	public static void closeStatements()
	{
		if (insertStatement != null) insertStatement.close();
		if (updateStatement != null) updateStatement.close();
		if (deleteStatement != null) deleteStatement.close();
		insertStatement = null;
		updateStatement = null;
		deleteStatement = null;
	}

	/**
	 * Orders themes by ascending sortOrder. Equal orders compare as 0, and because
	 * Collections.sort on a list is stable, such themes keep their previous relative order. The
	 * raw Comparator casts each element, so the list may contain only AppTheme objects.
	 */
	private static class SortOrderComparator implements Comparator
	{
		public int compareSortOrder(AppTheme object1, AppTheme object2)
		{
			if (object1.getSortOrder() < object2.getSortOrder()) return -1;
			else if (object1.getSortOrder() > object2.getSortOrder()) return 1;
			return 0;
		}

		@Override
		public int compare(Object object1, Object object2)
		{
			return compareSortOrder((AppTheme) object1, (AppTheme) object2);
		}
	}

	/**
	 * Sorts the list in place; it does not change any theme's sortOrder and does not write to the
	 * database.
	 */
	public static void sortBySortOrder(ArrayList appThemes)
	{
		Collections.sort(appThemes, new SortOrderComparator());
	}

	/**
	 * Themes in the "Basic" and "Other" groups show the bare name. Any other group prefixes its
	 * name, so group "Nature" with name "Sky" gives "Nature - Sky". This string is what findByName
	 * matches and what toDefinitionString puts in field 0.
	 */
	public String getDisplayName()
	{
		if ("Basic".equals(this.group.getName()) || "Other".equals(this.group.getName())) return this.name;
		return this.group.getName() + " - " + this.name;
	}

	/**
	 * Uses a different pair of plain groups than getDisplayName, "Basic" and "Picture", and joins
	 * the group's display name with the formatted, possibly translated, name.
	 */
	public String getTitle()
	{
		if ("Basic".equals(this.group.getName()) || "Picture".equals(this.group.getName())) return this.getFormattedName();
		return this.group.getDisplayName() + " - " + getFormattedName();
	}

	public String getFormattedName()
	{
		// A plain name is shown exactly as stored; any other name is passed through
		// utils.translate.
		if (this.plainName) return this.name;
		return utils.translate(this.name);
	}

	public void onChanged()
	{
	}

	/************************************************************************************************************************
	 * Custom properties
	 ************************************************************************************************************************/
	public void setTintColor(int value)
	{
		this.setSearchBarTintColor(value);
		if (tintColor != value) { tintColor = value; this.modified = true; if (context.getDeckDatabase() != null && context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getTintColor()
	{
		return tintColor;
	}

	/**
	 * Pattern shared by all color setters below: nothing happens when the value is unchanged.
	 * Otherwise the field is stored, modified is raised so that update() regenerates userDef, and
	 * the deck database, when one exists, is told the skin changed.
	 */
	public void setSearchBarTintColor(int value)
	{
		if (searchBarTintColor != value) { searchBarTintColor = value; this.modified = true; if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getSearchBarTintColor()
	{
		return searchBarTintColor;
	}

	public void setToolbarTintColor(int value)
	{
		if (toolbarTintColor != value) { toolbarTintColor = value; this.modified = true; if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getToolbarTintColor()
	{
		return toolbarTintColor;
	}

	public void setBarTitleColor(int value)
	{
		if (barTitleColor != value) { barTitleColor = value; this.modified = true; if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getBarTitleColor()
	{
		return barTitleColor;
	}

	public void setBarButtonColor(int value)
	{
		if (barButtonColor != value) { barButtonColor = value; this.modified = true; if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getBarButtonColor()
	{
		return barButtonColor;
	}

	public void setBarLineColor(int value)
	{
		if (barLineColor != value) { barLineColor = value; this.modified = true; if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getBarLineColor()
	{
		return barLineColor;
	}

	/**
	 * null and "" compare equal, so clearing an already empty picture raises no flag. An empty
	 * name is stored as null.
	 */
	public void setPictureName(String pictureName)
	{
		if ((this.pictureName == null ? "" : this.pictureName).equals(pictureName != null ? pictureName : "")) return;

		this.pictureName = pictureName == null || pictureName.length() == 0 ? null : pictureName;
		this.modified = true;
		onBackgroundChanged();
		if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true);
	}

	public String getPictureName()
	{
		return this.pictureName;
	}

	public void setBackgroundColor(int value)
	{
		// Background setters additionally call onBackgroundChanged after raising modified, in the
		// same order in each of them.
		if (backgroundColor != value) { backgroundColor = value; this.modified = true; onBackgroundChanged(); if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getBackgroundColor()
	{
		return backgroundColor;
	}

	/* Uses the master background when background 2 is set to follow it */
	public int getActiveBackgroundColor()
	{
		if (isBackground2UseMaster()) return this.backgroundColor;
		return this.backgroundColor2;
	}

	public void setEffect(int value)
	{
		if (effect != value) { effect = value; this.modified = true; onBackgroundChanged(); if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getEffect()
	{
		return effect;
	}

	public void setEffectStrength(int value)
	{
		if (effectStrength != value) { effectStrength = value; this.modified = true; onBackgroundChanged(); if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getEffectStrength()
	{
		return effectStrength;
	}

	public void setBackground2UseMaster(boolean value)
	{
		if (background2UseMaster != value) { background2UseMaster = value; this.modified = true; onBackgroundChanged(); if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public void setBackgroundColor2(int value)
	{
		if (backgroundColor2 != value) { backgroundColor2 = value; this.modified = true; onBackgroundChanged(); if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getBackgroundColor2()
	{
		return backgroundColor2;
	}

	public void setEffect2(int value)
	{
		if (effect2 != value) { effect2 = value; this.modified = true; onBackgroundChanged(); if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getEffect2()
	{
		return effect2;
	}

	public void setEffectStrength2(int value)
	{
		if (effectStrength2 != value) { effectStrength2 = value; this.modified = true; onBackgroundChanged(); if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getEffectStrength2()
	{
		return effectStrength2;
	}

	private void onBackgroundChanged()
	{
	}

	public void setRowColor(int rowColor)
	{
		// Row and section-header color setters additionally call onRowColorChanged; text,
		// selection and icon color setters do not.
		if (this.rowColor != rowColor) { this.rowColor = rowColor; this.modified = true; onRowColorChanged(); if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getRowColor()
	{
		return rowColor;
	}

	/* Uses the master list colors when list 2 is set to follow them */
	public int getActiveRowColor()
	{
		// For example, with list2UseMaster false and rowColor2 set, the second color is returned
		// even when rowColor differs.
		if (isList2UseMaster()) return this.rowColor;
		return this.rowColor2;
	}

	public void setRowTopColor(int rowTopColor)
	{
		if (this.rowTopColor != rowTopColor) { this.rowTopColor = rowTopColor; this.modified = true; onRowColorChanged(); if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getRowTopColor()
	{
		return rowTopColor;
	}

	public void setRowBottomColor(int rowBottomColor)
	{
		if (this.rowBottomColor != rowBottomColor) { this.rowBottomColor = rowBottomColor; this.modified = true; onRowColorChanged(); if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getRowBottomColor()
	{
		return rowBottomColor;
	}

	/**
	 * Follows the same list2UseMaster switch as getActiveRowColor, picking rowBottomColor or
	 * rowBottomColor2.
	 */
	public int getActiveRowBottomColor()
	{
		if (isList2UseMaster()) return this.rowBottomColor;
		return this.rowBottomColor2;
	}

	public void setRowHighlightColor(int rowHighlightColor)
	{
		if (rowHighlightColor != this.rowHighlightColor) { this.rowHighlightColor = rowHighlightColor; this.modified = true; onRowColorChanged(); if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getRowHighlightColor()
	{
		return rowHighlightColor;
	}

	public void setLastRowBottomColor(int lastRowBottomColor)
	{
		if (this.lastRowBottomColor != lastRowBottomColor) { this.lastRowBottomColor = lastRowBottomColor; this.modified = true; onRowColorChanged(); if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getLastRowBottomColor()
	{
		return lastRowBottomColor;
	}

	/**
	 * Same switch as the other getActive* list getters, picking lastRowBottomColor or
	 * lastRowBottomColor2.
	 */
	public int getActiveLastRowBottomColor()
	{
		if (isList2UseMaster()) return this.lastRowBottomColor;
		return this.lastRowBottomColor2;
	}

	public void setTextColor(int textColor)
	{
		if (this.textColor != textColor) { this.textColor = textColor; this.modified = true; if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getTextColor()
	{
		return textColor;
	}

	public void setRightInfoTextColor(int rightInfoTextColor)
	{
		if (this.rightInfoTextColor != rightInfoTextColor) { this.rightInfoTextColor = rightInfoTextColor; this.modified = true; if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getRightInfoTextColor()
	{
		return rightInfoTextColor;
	}

	public void setRowSelectedColor(int rowSelectedColor)
	{
		if (this.rowSelectedColor != rowSelectedColor) { this.rowSelectedColor = rowSelectedColor; this.modified = true; if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getRowSelectedColor()
	{
		return rowSelectedColor;
	}

	public void setSectionHeaderColor1(int sectionHeaderColor1)
	{
		if (this.sectionHeaderColor1 != sectionHeaderColor1) { this.sectionHeaderColor1 = sectionHeaderColor1; this.modified = true; onRowColorChanged(); if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public void setSectionHeaderTextColor1(int sectionHeaderTextColor1)
	{
		if (this.sectionHeaderTextColor1 != sectionHeaderTextColor1) { this.sectionHeaderTextColor1 = sectionHeaderTextColor1; this.modified = true; if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public void setStatIconColor(int statIconColor)
	{
		if (this.statIconColor != statIconColor) { this.statIconColor = statIconColor; this.modified = true; if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getStatIconColor()
	{
		return statIconColor;
	}

	private void onRowColorChanged()
	{
	}

	public void setRowColor2(int value)
	{
		if (rowColor2 != value) { rowColor2 = value; this.modified = true; onRowColorChanged(); if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getRowColor2()
	{
		return rowColor2;
	}

	public void setRowTopColor2(int value)
	{
		if (rowTopColor2 != value) { rowTopColor2 = value; this.modified = true; onRowColorChanged(); if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getRowTopColor2()
	{
		return rowTopColor2;
	}

	public void setRowBottomColor2(int value)
	{
		if (rowBottomColor2 != value) { rowBottomColor2 = value; this.modified = true; onRowColorChanged(); if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getRowBottomColor2()
	{
		return rowBottomColor2;
	}

	public void setRowAlternateColor(int value)
	{
		if (rowAlternateColor != value) { rowAlternateColor = value; this.modified = true; onRowColorChanged(); if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getRowAlternateColor()
	{
		return rowAlternateColor;
	}

	public void setRowHighlightColor2(int value)
	{
		if (rowHighlightColor2 != value) { rowHighlightColor2 = value; this.modified = true; onRowColorChanged(); if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getRowHighlightColor2()
	{
		return rowHighlightColor2;
	}

	public void setLastRowBottomColor2(int value)
	{
		if (lastRowBottomColor2 != value) { lastRowBottomColor2 = value; this.modified = true; onRowColorChanged(); if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getLastRowBottomColor2()
	{
		return lastRowBottomColor2;
	}

	public void setTextColor2(int value)
	{
		if (textColor2 != value) { textColor2 = value; this.modified = true; if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getTextColor2()
	{
		return textColor2;
	}

	/* Compares a mid grey against the active text color */
	public boolean isGrayAgainstBackground()
	{
		// The text color is the active one, so list2UseMaster decides between textColor and
		// textColor2. The comparison itself is done by utils.isFewerCards, with the grey passed
		// first.
		return utils.isFewerCards(new Color2(0.5f, 0.5f, 0.5f, 1), new Color2(this.getActiveTextColor()));
	}

	/**
	 * Picks textColor when the list follows the master settings and textColor2 otherwise;
	 * getTranslucentTextColor and isGrayAgainstBackground both build on it.
	 */
	public int getActiveTextColor()
	{
		if (isList2UseMaster()) return this.textColor;
		return this.textColor2;
	}

	public void setActiveCardTextColor(int color)
	{
		if (this.activeCardTextColor != color) { this.activeCardTextColor = color; this.modified = true; if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public void setSectionHeaderColor(int color)
	{
		if (this.sectionHeaderColor != color) { this.sectionHeaderColor = color; this.modified = true; onRowColorChanged(); if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getActiveCardTextColor()
	{
		return activeCardTextColor;
	}

	public int getSectionHeaderColor()
	{
		return sectionHeaderColor;
	}

	public void setSectionHeaderTextColor(int color)
	{
		if (this.sectionHeaderTextColor != color) { this.sectionHeaderTextColor = color; this.modified = true; if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getSectionHeaderTextColor()
	{
		return sectionHeaderTextColor;
	}

	public void setRowSelectedColor2(int value)
	{
		if (rowSelectedColor2 != value) { rowSelectedColor2 = value; this.modified = true; if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getRowSelectedColor2()
	{
		return rowSelectedColor2;
	}

	/**
	 * Keeps the active text color's red, green and blue and halves its alpha. An opaque color with
	 * alpha 1 becomes alpha 0.5, and an alpha of 0.6 becomes 0.3.
	 */
	public int getTranslucentTextColor()
	{
		Color2 color = new Color2(this.getActiveTextColor());
		return new Color2(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() * 0.5f).toArgb();
	}

	public void setHeaderTextColor(int color)
	{
		if (this.headerTextColor != color) { this.headerTextColor = color; this.modified = true; if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getHeaderTextColor()
	{
		return headerTextColor;
	}

	public void setHeaderTextShadowColor(int color)
	{
		if (this.headerTextShadowColor != color) { this.headerTextShadowColor = color; this.modified = true; if (context.getDeckDatabase() != null) context.getDeckDatabase().setSkinChanged(true); }
	}

	public int getHeaderTextShadowColor()
	{
		return headerTextShadowColor;
	}
}
