package app.deck;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Point;

import app.model.Color2;
import app.settings.AppHelper;
import app.settings.AppSettings;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * One card theme row from the Theme table: AppTheme's twin for the study cards. Card theme groups
 * are rows with ThemeType 1 (CardThemeGroup), and their themes are rows with ThemeType 2 whose
 * ParentID is the group's ThemeID. The colours and pictures live in the BaseDef and UserDef text
 * columns as a pipe separated definition, and the plain name, locked and hidden flags in the
 * Blob1 meta blob. The modified flag tracks the definition fields, and update() turns it into a
 * fresh user def; metaModified tracks the row's own columns.
 */
public class CardTheme
{
	private int themeId;
	private CardThemeGroup group;
	private String name;
	private String baseDef;
	private String userDef;
	private boolean plainName;
	private boolean locked;
	private boolean hidden;
	private int themeIndex;
	private int sortOrder;

	int cardStyle;

	String backgroundPicture;
	int backgroundColor;
	int backgroundEffect;
	int backgroundEffectStrength;

	int topIconColor;
	int topIconOpacity;
	int bottomIconColor;
	int bottomIconOpacity;
	int bottomTextColor;
	int bottomTextBackground;

	int[] cardColors = new int[5];
	String cardPicture;
	int cardEffect;
	int cardEffectStrength;
	int shadowStrength;

	int[] textColors = new int[5];

	private boolean modified;
	private boolean metaModified;

	private static SQLiteStatement insertStatement;
	private static SQLiteStatement updateStatement;
	private static SQLiteStatement deleteStatement;

	private static final AppHelper utils = AppHelper.getInstance();
	private static final AppSettings context = AppSettings.getInstance();

	/* Icon colour names, by value */
	private static final String[] ICON_COLOR_NAMES = { "White", "Black", "White with Shadow", "Black with Shadow" };

	public CardTheme(int themeId, CardThemeGroup group, String name, String baseDef, String userDef, boolean plainName, boolean locked, int themeIndex, int sortOrder)
	{
		this.themeId = themeId;
		this.group = group;
		setName(name);
		setBaseDef(baseDef);
		setUserDef(userDef);
		this.plainName = plainName;
		this.locked = locked;
		// Built-in theme indices are 0 to 50; anything else, such as the -1 of a user theme, has
		// no built-in definition to fall back on. The meta blob stores -1 as 99.
		if (themeIndex < 0 || themeIndex > 50) themeIndex = -1;
		this.themeIndex = themeIndex;
		this.sortOrder = sortOrder;

		/* First load the built-in theme 0, then apply the stored definition on top */
		loadFromDefinition(defaultSettings(0));

		// The stored user def takes precedence, then the built-in definition for the theme index,
		// then the base def.
		String definition = this.userDef;
		if (definition == null)
		{
			if (this.themeIndex != -1) definition = defaultSettings(this.themeIndex);
			if (definition == null) definition = this.baseDef;
		}
		if (definition != null) loadFromDefinition(definition);

		// Loading raised both flags; a freshly built theme is not written back by update().
		this.modified = false;
		this.metaModified = false;
	}

	/*
	 * A definition is pipe separated: the theme name followed by 25 values, in the order
	 * toDefinitionString writes them. With fewer fields nothing changes.
	 */
	public void loadFromDefinition(String definition)
	{
		String[] fields;

		if (definition == null) definition = "";
		fields = definition.split("\\|", -1);
		if (fields.length < 26) return;

		this.setCardStyle(utils.parseIntSafe(fields[1]));
		this.setBackgroundPicture(fields[2]);
		this.setBackgroundColor(Color2.parseColor(fields[3]));
		this.setBackgroundEffect(utils.parseIntSafe(fields[4]));
		this.setBackgroundEffectStrength(utils.parseIntSafe(fields[5]));
		this.setTopIconColor(utils.parseIntSafe(fields[6]));
		this.setTopIconOpacity(utils.parseIntSafe(fields[7]));
		this.setBottomIconColor(utils.parseIntSafe(fields[8]));
		this.setBottomIconOpacity(utils.parseIntSafe(fields[9]));
		this.setBottomTextColor(Color2.parseColor(fields[10]));
		this.setBottomTextBackground(Color2.parseColor(fields[11]));
		for (int side = 0; side < 5; side++)
			this.setCardColor(Color2.parseColor(fields[12 + side]), side);
		this.setCardPicture(fields[17]);
		this.setCardEffect(utils.parseIntSafe(fields[18]));
		this.setCardEffectStrength(utils.parseIntSafe(fields[19]));
		this.setShadowStrength(utils.parseIntSafe(fields[20]));
		for (int side = 0; side < 5; side++)
			this.setTextColor(Color2.parseColor(fields[21 + side]), side);
	}

	public String getSettings()
	{
		String def;

		// Field 0 is the display name; field order must match the indices read in
		// loadFromDefinition. The last field has no trailing pipe.
		def = String.format(Locale.US, "%s|", String.valueOf(getDisplayName()).replace("|", ""));
		def += String.format(Locale.US, "%d|", cardStyle);
		def += String.format(Locale.US, "%s|", (backgroundPicture == null ? "" : backgroundPicture));
		def += String.format(Locale.US, "%s|", new Color2(backgroundColor).toCssString());
		def += String.format(Locale.US, "%d|", backgroundEffect);
		def += String.format(Locale.US, "%d|", backgroundEffectStrength);
		def += String.format(Locale.US, "%d|", topIconColor);
		def += String.format(Locale.US, "%d|", topIconOpacity);
		def += String.format(Locale.US, "%d|", bottomIconColor);
		def += String.format(Locale.US, "%d|", bottomIconOpacity);
		def += String.format(Locale.US, "%s|", new Color2(bottomTextColor).toCssString());
		def += String.format(Locale.US, "%s|", new Color2(bottomTextBackground).toCssString());
		for (int side = 0; side < 5; side++)
			def += String.format(Locale.US, "%s|", new Color2(cardColors[side]).toCssString());
		def += String.format(Locale.US, "%s|", (cardPicture == null ? "" : cardPicture));
		def += String.format(Locale.US, "%d|", cardEffect);
		def += String.format(Locale.US, "%d|", cardEffectStrength);
		def += String.format(Locale.US, "%d|", shadowStrength);
		for (int side = 0; side < 5; side++)
			def += String.format(Locale.US, (side < 4 ? "%s|" : "%s"), new Color2(textColors[side]).toCssString());
		return def;
	}

	/* Exports the theme as tab separated key/value lines, readable by importSettings */
	public String getExportText()
	{
		ArrayList<String> lines = new ArrayList<>();
		// Group and Name are written for readers only; importSettings ignores them.
		lines.add(String.format(Locale.US, "%s\t%s", "Group", this.group.getName()));
		lines.add(String.format(Locale.US, "%s\t%s", "Name", this.name));
		lines.add("");
		lines.add(String.format(Locale.US, "%s\t%d", "Card Style", cardStyle));
		lines.add("");
		lines.add(String.format(Locale.US, "%s\t%s", "Background Picture", (backgroundPicture == null ? "" : backgroundPicture)));
		lines.add(String.format(Locale.US, "%s\t%s", "Background Color", new Color2(backgroundColor).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%d", "Background Effect", backgroundEffect));
		lines.add(String.format(Locale.US, "%s\t%d", "Background Effect Strength", backgroundEffectStrength));
		lines.add("");
		lines.add(String.format(Locale.US, "%s\t%d", "Top Icon Color", topIconColor));
		lines.add(String.format(Locale.US, "%s\t%d", "Top Icon Opacity", topIconOpacity));
		lines.add(String.format(Locale.US, "%s\t%d", "Bottom Icon Color", bottomIconColor));
		lines.add(String.format(Locale.US, "%s\t%d", "Bottom Icon Opacity", bottomIconOpacity));
		lines.add(String.format(Locale.US, "%s\t%s", "Bottom Text Color", new Color2(bottomTextColor).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Bottom Text Background", new Color2(bottomTextBackground).toCssString()));
		lines.add("");
		for (int side = 0; side < 5; side++)
			lines.add(String.format(Locale.US, "Side %d Color\t%s", side + 1, new Color2(cardColors[side]).toCssString()));
		lines.add(String.format(Locale.US, "%s\t%s", "Card Picture", (cardPicture == null ? "" : cardPicture)));
		lines.add(String.format(Locale.US, "%s\t%d", "Card Effect", cardEffect));
		lines.add(String.format(Locale.US, "%s\t%d", "Card Effect Strength", cardEffectStrength));
		lines.add(String.format(Locale.US, "%s\t%d", "Shadow Strength", shadowStrength));
		lines.add("");
		for (int side = 0; side < 5; side++)
			lines.add(String.format(Locale.US, "Side %d Text\t%s", side + 1, new Color2(textColors[side]).toCssString()));
		// Lines are joined with CRLF, and importSettings strips the carriage returns again.
		return utils.joinList(lines, "\r\n");
	}

	public void importSettings(String tabText)
	{
		String[] fields;
		String[] lines = tabText.replace("\r", "").split("\n", -1);
		for (String line : lines)
		{
			// Lines that are not exactly key and value are skipped, and unmatched keys such as
			// Group and Name are ignored, so an import never changes the group or name.
			fields = line.split("\t", -1);
			if (fields.length != 2) continue;
			String key = fields[0];
			String value = fields[1];

			if (key.equals("Card Style")) this.setCardStyle(utils.parseIntSafe(value));
			else if (key.equals("Background Picture")) this.setBackgroundPicture(value.length() == 0 ? null : value);
			else if (key.equals("Background Color")) this.setBackgroundColor(Color2.parseColor(value));
			else if (key.equals("Background Effect")) this.setBackgroundEffect(utils.parseIntSafe(value));
			else if (key.equals("Background Effect Strength")) this.setBackgroundEffectStrength(utils.parseIntSafe(value));
			else if (key.equals("Top Icon Color")) this.setTopIconColor(utils.parseIntSafe(value));
			else if (key.equals("Top Icon Opacity")) this.setTopIconOpacity(utils.parseIntSafe(value));
			else if (key.equals("Bottom Icon Color")) this.setBottomIconColor(utils.parseIntSafe(value));
			else if (key.equals("Bottom Icon Opacity")) this.setBottomIconOpacity(utils.parseIntSafe(value));
			else if (key.equals("Bottom Text Color")) this.setBottomTextColor(Color2.parseColor(value));
			else if (key.equals("Bottom Text Background")) this.setBottomTextBackground(Color2.parseColor(value));
			else if (key.equals("Card Picture")) this.setCardPicture(value.length() == 0 ? null : value);
			else if (key.equals("Card Effect")) this.setCardEffect(utils.parseIntSafe(value));
			else if (key.equals("Card Effect Strength")) this.setCardEffectStrength(utils.parseIntSafe(value));
			else if (key.equals("Shadow Strength")) this.setShadowStrength(utils.parseIntSafe(value));
			else if (key.startsWith("Side ") && key.length() > 6)
			{
				// "Side 3 Text" and "Side 3 Color" are stored at index 2.
				int side = utils.parseIntSafe(key.substring(5, 6)) - 1;
				if (side < 0 || side > 4) continue;
				if (key.endsWith(" Text")) this.setTextColor(Color2.parseColor(value), side);
				else if (key.endsWith(" Color")) this.setCardColor(Color2.parseColor(value), side);
			}
		}
	}

	public void update()
	{
		/* No update necessary */
		if (this.modified == false && this.metaModified == false) return;

		/* Settings changed, so store the current settings as the user def */
		if (this.modified) this.setUserDef(this.getSettings());

		if (updateStatement == null) try { updateStatement = context.getDatabase2().compileStatement("update Theme set Name = ?, BaseDef = ?, UserDef = ?, Blob1 = ?, SortOrder = ? where ThemeID = ?"); }
			catch (SQLException ex) { utils.crashWithMessage("Failed to prepare statement (cardTheme update) with message: " + ex.getLocalizedMessage()); }

		updateStatement.bindString(1, (name == null ? "" : name));
		updateStatement.bindString(2, (baseDef == null ? "" : baseDef));
		updateStatement.bindString(3, (userDef == null ? "" : userDef));
		updateStatement.bindBlob(4, getMetaBlob());
		updateStatement.bindLong(5, sortOrder);
		updateStatement.bindLong(6, this.themeId);
		try { updateStatement.execute(); }
			catch (SQLException ex) { utils.crashWithMessage("Failed to execute query (cardTheme update) with message: " + ex.getLocalizedMessage()); }
		updateStatement.clearBindings();
		this.modified = false;
		this.metaModified = false;
	}

	/* Makes the current settings the base def and drops the user def, as for an imported user theme */
	public void saveUserSettings()
	{
		this.setBaseDef(this.getSettings());
		this.setUserDef(null);
		this.modified = false;
		this.metaModified = true;
		this.update();
	}

	public void insert()
	{
		// Positional insert in the Theme column order that loadThemes reads back: 0 ThemeID, 3
		// Name, 4 BaseDef, 5 UserDef, 7 meta blob, 8 SortOrder. ThemeID is left unbound so SQLite
		// assigns it.
		if (insertStatement == null) try { insertStatement = context.getDatabase2().compileStatement("insert into Theme values (?, ?, ?, ?, ?, ?, ?, ?, ?)"); }
			catch (SQLException ex) { utils.crashWithMessage("Failed to prepare statement (cardTheme insert) with message: " + ex.getLocalizedMessage()); }

		insertStatement.bindLong(2, this.group.getThemeId());
		// ThemeType 2 marks a card theme; loadThemes selects only these rows.
		insertStatement.bindLong(3, 2);
		insertStatement.bindString(4, (name == null ? "" : name));
		insertStatement.bindString(5, (baseDef == null ? "" : baseDef));
		insertStatement.bindString(6, (userDef == null ? "" : userDef));
		insertStatement.bindString(7, "");
		insertStatement.bindBlob(8, getMetaBlob());
		insertStatement.bindLong(9, sortOrder);
		try { this.themeId = (int)insertStatement.executeInsert(); }
			catch (SQLException ex) { utils.crashWithMessage("Failed to execute query (cardTheme insert) with message: " + ex.getLocalizedMessage()); }
		insertStatement.clearBindings();
		this.modified = false;
		this.metaModified = false;
	}

	public void delete()
	{
		if (deleteStatement == null) try { deleteStatement = context.getDatabase2().compileStatement("delete from Theme where ThemeID = ?"); }
			catch (SQLException ex) { utils.crashWithMessage("Failed to prepare statement (cardTheme delete) with message: " + ex.getLocalizedMessage()); }

		deleteStatement.bindLong(1, this.themeId);
		try { deleteStatement.execute(); }
			catch (SQLException ex) { utils.crashWithMessage("Failed to execute query (cardTheme delete) with message: " + ex.getLocalizedMessage()); }
		deleteStatement.clearBindings();
	}

	/**
	 * Meta blob layout: byte 0 holds bit 0x01 for plainName, 0x02 for locked and 0x04 for hidden.
	 * Byte 1 holds the theme index, with -1 written as 99. Bytes 2 to 7 stay zero.
	 */
	private byte[] getMetaBlob()
	{
		byte[] metaBlob = new byte[8];
		metaBlob[0] = (byte)((plainName ? 0x01 : 0x00) + (locked ? 0x02 : 0x00) + (hidden ? 0x04 : 0x00));
		metaBlob[1] = (byte)(themeIndex == -1 ? 99 : themeIndex);
		return metaBlob;
	}

	public static void loadThemes(CardThemeGroup group)
	{
		Cursor csrThemes = context.getDatabase2().rawQuery("select * from Theme where ThemeType = 2 and ParentID = ? order by SortOrder", new String[] { "" + group.getThemeId() });
		while (csrThemes.moveToNext())
		{
			byte[] metaBlob = csrThemes.getBlob(7);
			boolean plainName = ((metaBlob[0] & 0x01) != 0);
			boolean locked = ((metaBlob[0] & 0x02) != 0);
			boolean hidden = ((metaBlob[0] & 0x04) != 0);
			int themeIndex = metaBlob[1];

			CardTheme theme = new CardTheme(csrThemes.getInt(0), group, csrThemes.getString(3),
				csrThemes.getString(4), csrThemes.getString(5), plainName, locked, themeIndex, csrThemes.getInt(8));
			theme.hidden = hidden;
			group.getItems().add(theme);
		}
		csrThemes.close();
	}

	/************************************************************************************************************************
	 * Basic properties
	 ************************************************************************************************************************/
	/* The value a deck's "Card Theme" option stores */
	public int getValue()
	{
		return this.themeId;
	}

	public int getThemeIndex()
	{
		return this.themeIndex;
	}

	public CardThemeGroup getGroup()
	{
		return this.group;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String value)
	{
		// Null and "" count as equal. Commas are removed and an empty name is stored as null.
		if ((this.name == null ? "" : this.name).equals(value == null ? "" : value)) return;
		value = value.replace(",", "");
		this.name = value.length() == 0 ? null : value;
		this.metaModified = true;
	}

	/**
	 * Group name prefix except in the Basic and Other groups, e.g. "Paper - Clear" but "Pastels".
	 * Definitions and findByName use this name.
	 */
	public String getDisplayName()
	{
		if ("Basic".equals(this.group.getName()) || "Other".equals(this.group.getName())) return this.name;
		return this.group.getName() + " - " + this.name;
	}

	/* Translated, with the group's display name */
	public String getFullName()
	{
		String formattedName = this.plainName ? this.name : utils.translate(this.name);
		if ("Basic".equals(this.group.getName()) || "Other".equals(this.group.getName())) return formattedName;
		return this.group.getDisplayName() + " - " + formattedName;
	}

	/* Themes the user added; only these can be deleted */
	public boolean isUserTheme()
	{
		return this.plainName;
	}

	public void setLocked(boolean locked)
	{
		if (this.locked == locked) return;
		this.locked = locked;
		this.metaModified = true;
	}

	public boolean isHidden()
	{
		return this.hidden;
	}

	public void setHidden(boolean hidden)
	{
		if (this.hidden == hidden) return;
		this.hidden = hidden;
		this.metaModified = true;
	}

	public void setSortOrder(int sortOrder)
	{
		if (this.sortOrder == sortOrder) return;
		this.sortOrder = sortOrder;
		this.metaModified = true;
	}

	public int getSortOrder()
	{
		return this.sortOrder;
	}

	public boolean isChanged()
	{
		return this.modified;
	}

	public String getChangedSettings()
	{
		return this.userDef;
	}

	public void setUserDef(String value)
	{
		if ((this.userDef == null ? "" : this.userDef).equals(value != null ? value : "")) return;
		this.userDef = value == null || value.length() == 0 ? null : value;
		this.metaModified = true;
	}

	public String getBaseSettings()
	{
		return this.baseDef;
	}

	public void setBaseDef(String baseDef)
	{
		if ((this.baseDef == null ? "" : this.baseDef).equals(baseDef != null ? baseDef : "")) return;
		this.baseDef = baseDef == null || baseDef.length() == 0 ? null : baseDef;
		this.metaModified = true;
	}

	/**
	 * Flag 0: a light theme, whose side 1 text is darker than mid grey, so it is shown on a light
	 * background.
	 */
	public boolean hasFlag(int flag)
	{
		int flags = utils.isFewerCards(new Color2(textColors[0]), new Color2(0.5f, 0.5f, 0.5f, 1)) ? 0x01 : 0x00;
		return (flags & (1 << flag)) != 0;
	}

	/* Local file names of this theme's user pictures ("* " names), both orientations */
	public ArrayList<String> getPictureFiles()
	{
		ArrayList<String> files = new ArrayList<>();
		for (String pictureName : new String[] { backgroundPicture, cardPicture })
		{
			if (pictureName == null || !pictureName.startsWith("* ")) continue;
			String fileName = getPictureFile(pictureName, true);
			if (!files.contains(fileName)) files.add(fileName);
			fileName = getPictureFile(pictureName, false);
			if (!files.contains(fileName)) files.add(fileName);
		}
		return files;
	}

	/************************************************************************************************************************
	 * Custom properties
	 ************************************************************************************************************************/
	/* 0 Clear, 1 Clear (Square), 2 Rounded, 3 Square, 4 Fuzzy, 5 Full */
	public int getCardStyle()
	{
		return cardStyle;
	}

	public void setCardStyle(int value)
	{
		if (cardStyle != value) { cardStyle = value; this.modified = true; }
	}

	/* Null for none; "* " names are user pictures in the picture folder */
	public String getBackgroundPicture()
	{
		return backgroundPicture;
	}

	public void setBackgroundPicture(String value)
	{
		if ((backgroundPicture == null ? "" : backgroundPicture).equals(value != null ? value : "")) return;
		backgroundPicture = value == null || value.length() == 0 ? null : value;
		this.modified = true;
	}

	public Color2 getBackgroundColor()
	{
		return new Color2(backgroundColor);
	}

	public void setBackgroundColor(Color2 color)
	{
		int value = color.toArgb();
		if (backgroundColor != value) { backgroundColor = value; this.modified = true; }
	}

	/* 0 None, 1 Linear Black to Clear, 2 Radial White to Clear */
	public int getBackgroundEffect()
	{
		return backgroundEffect;
	}

	public void setBackgroundEffect(int value)
	{
		if (backgroundEffect != value) { backgroundEffect = value; this.modified = true; }
	}

	public int getBackgroundEffectStrength()
	{
		return backgroundEffectStrength;
	}

	public void setBackgroundEffectStrength(int value)
	{
		if (backgroundEffectStrength != value) { backgroundEffectStrength = value; this.modified = true; }
	}

	/* Icon colours: see iconColorName */
	public int getTopIconColor()
	{
		return topIconColor;
	}

	public void setTopIconColor(int value)
	{
		if (topIconColor != value) { topIconColor = value; this.modified = true; }
	}

	public int getTopIconOpacity()
	{
		return topIconOpacity;
	}

	public void setTopIconOpacity(int value)
	{
		if (topIconOpacity != value) { topIconOpacity = value; this.modified = true; }
	}

	public int getBottomIconColor()
	{
		return bottomIconColor;
	}

	public void setBottomIconColor(int value)
	{
		if (bottomIconColor != value) { bottomIconColor = value; this.modified = true; }
	}

	public int getBottomIconOpacity()
	{
		return bottomIconOpacity;
	}

	public void setBottomIconOpacity(int value)
	{
		if (bottomIconOpacity != value) { bottomIconOpacity = value; this.modified = true; }
	}

	public Color2 getBottomTextColor()
	{
		return new Color2(bottomTextColor);
	}

	public void setBottomTextColor(Color2 color)
	{
		int value = color.toArgb();
		if (bottomTextColor != value) { bottomTextColor = value; this.modified = true; }
	}

	public Color2 getBottomTextBackground()
	{
		return new Color2(bottomTextBackground);
	}

	public void setBottomTextBackground(Color2 color)
	{
		int value = color.toArgb();
		if (bottomTextBackground != value) { bottomTextBackground = value; this.modified = true; }
	}

	/* Sides 0 to 4 */
	public Color2 getCardColor(int side)
	{
		return new Color2(cardColors[side]);
	}

	public void setCardColor(Color2 color, int side)
	{
		int value = color.toArgb();
		if (cardColors[side] != value) { cardColors[side] = value; this.modified = true; }
	}

	public String getCardPicture()
	{
		return cardPicture;
	}

	public void setCardPicture(String value)
	{
		if ((cardPicture == null ? "" : cardPicture).equals(value != null ? value : "")) return;
		cardPicture = value == null || value.length() == 0 ? null : value;
		this.modified = true;
	}

	public int getCardEffect()
	{
		return cardEffect;
	}

	public void setCardEffect(int value)
	{
		if (cardEffect != value) { cardEffect = value; this.modified = true; }
	}

	public int getCardEffectStrength()
	{
		return cardEffectStrength;
	}

	public void setCardEffectStrength(int value)
	{
		if (cardEffectStrength != value) { cardEffectStrength = value; this.modified = true; }
	}

	public int getShadowStrength()
	{
		return shadowStrength;
	}

	public void setShadowStrength(int value)
	{
		if (shadowStrength != value) { shadowStrength = value; this.modified = true; }
	}

	/* Sides 0 to 4 */
	public Color2 getTextColor(int side)
	{
		return new Color2(textColors[side]);
	}

	public void setTextColor(Color2 color, int side)
	{
		int value = color.toArgb();
		if (textColors[side] != value) { textColors[side] = value; this.modified = true; }
	}

	/************************************************************************************************************************
	 * Lookups
	 ************************************************************************************************************************/
	/**
	 * The first theme of the first non-empty group, in list order; null only when no group holds
	 * a theme.
	 */
	public static CardTheme getDefaultTheme()
	{
		for (CardThemeGroup group : (ArrayList<CardThemeGroup>)context.getCardList())
			for (CardTheme theme : (ArrayList<CardTheme>)group.getItems())
			{
				return theme;
			}
		return null;
	}

	/**
	 * The name must equal the display name exactly. A miss returns getDefaultTheme().
	 */
	public static CardTheme findByName(String name)
	{
		for (CardThemeGroup group : (ArrayList<CardThemeGroup>)context.getCardList())
			for (CardTheme theme : (ArrayList<CardTheme>)group.getItems())
			{
				if (name.equals(theme.getDisplayName())) return theme;
			}
		return getDefaultTheme();
	}

	/**
	 * Finds the theme a "Card Theme" option value names. A miss returns getDefaultTheme().
	 */
	public static CardTheme findById(int id)
	{
		for (CardThemeGroup group : (ArrayList<CardThemeGroup>)context.getCardList())
			for (CardTheme theme : (ArrayList<CardTheme>)group.getItems())
			{
				if (theme.getValue() == id) return theme;
			}
		return getDefaultTheme();
	}

	/**
	 * The theme with the given built-in index. A miss returns getDefaultTheme().
	 */
	public static CardTheme itemAt(int themeIndex)
	{
		for (CardThemeGroup group : (ArrayList<CardThemeGroup>)context.getCardList())
			for (CardTheme theme : (ArrayList<CardTheme>)group.getItems())
			{
				if (theme.getThemeIndex() == themeIndex) return theme;
			}
		return getDefaultTheme();
	}

	private static class SortOrderComparator implements Comparator
	{
		public int compareSortOrder(CardTheme object1, CardTheme object2)
		{
			if (object1.getSortOrder() < object2.getSortOrder()) return -1;
			else if (object1.getSortOrder() > object2.getSortOrder()) return 1;
			return 0;
		}

		@Override
		public int compare(Object object1, Object object2)
		{
			return compareSortOrder((CardTheme) object1, (CardTheme) object2);
		}
	}

	public static void sortThemes(ArrayList cardThemes)
	{
		Collections.sort(cardThemes, new SortOrderComparator());
	}

	public static void closeStatements()
	{
		if (insertStatement != null) insertStatement.close();
		if (updateStatement != null) updateStatement.close();
		if (deleteStatement != null) deleteStatement.close();
		insertStatement = null;
		updateStatement = null;
		deleteStatement = null;
	}

	public static String iconColorName(int value)
	{
		if (value < 0 || value >= ICON_COLOR_NAMES.length) value = 0;
		return ICON_COLOR_NAMES[value];
	}

	/* Unknown names give 0 (White) */
	public static int iconColorValue(String name)
	{
		for (int value = 0; value < ICON_COLOR_NAMES.length; value++)
			if (ICON_COLOR_NAMES[value].equals(name)) return value;
		return 0;
	}

	/************************************************************************************************************************
	 * Pictures
	 ************************************************************************************************************************/
	/* Folder of the user pictures shared by app and card themes; ends with a separator */
	public static String getPictureFolder()
	{
		return context.getBasePath() + "Themes/";
	}

	/**
	 * The file of a picture in one orientation. A "* " name is a user picture: "* Lake" gives
	 * "Lake Portrait.jpg" in getPictureFolder(). Any other name is a built-in drawable: "Blue
	 * Abstract" gives "theme_blue_abstract_portrait".
	 */
	public static String getPictureFile(String pictureName, boolean portrait)
	{
		if (pictureName.startsWith("* ")) return pictureName.substring(2) + (portrait ? " Portrait.jpg" : " Landscape.jpg");
		return "theme_" + pictureName.toLowerCase(Locale.US).replace(' ', '_') + (portrait ? "_portrait" : "_landscape");
	}

	/**
	 * The user pictures in getPictureFolder(), each listed once whatever orientations it has,
	 * sorted, with the "* " prefix when prefixed is set.
	 */
	public static ArrayList<String> listPictures(boolean prefixed)
	{
		ArrayList<String> names = new ArrayList<>();
		for (String fileName : (ArrayList<String>)utils.listFileNames(getPictureFolder()))
		{
			String baseName;
			if (fileName.endsWith(" Portrait.jpg")) baseName = fileName.substring(0, fileName.length() - 13);
			else if (fileName.endsWith(" Landscape.jpg")) baseName = fileName.substring(0, fileName.length() - 14);
			else continue;
			String pictureName = prefixed ? "* " + baseName : baseName;
			if (!names.contains(pictureName)) names.add(pictureName);
		}
		Collections.sort(names);
		return names;
	}

	/* Portrait size of the screen: x is the short side, y the long side */
	public static Point getPictureSize()
	{
		Point size = utils.getDisplaySize();
		return new Point(Math.min(size.x, size.y), Math.max(size.x, size.y));
	}

	/* Saves a user picture as JPEG under the name the user gave (without "* "); false if it could not be written */
	public static boolean savePicture(Bitmap bitmap, String pictureName, boolean portrait)
	{
		String fileName = getPictureFolder() + getPictureFile("* " + pictureName, portrait);
		try
		{
			FileOutputStream outS = new FileOutputStream(fileName);
			boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outS);
			outS.close();
			return written;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/************************************************************************************************************************
	 * Built-in definitions
	 ************************************************************************************************************************/
	public static String getDefinitionByName(String name)
	{
		return buildDefinition(name, -1);
	}

	public static String defaultSettings(int themeIndex)
	{
		return buildDefinition(null, themeIndex);
	}

	/*
	 * Fields: name | card style | background picture | background color | background effect |
	 * effect strength | top icon color | top icon opacity | bottom icon color | bottom icon
	 * opacity | bottom text color | bottom text background | card colors 1-5 | card picture |
	 * card effect | card effect strength | shadow strength | text colors 1-5. The indices are the
	 * ones CardThemeGroup passes, and x_theme<index> is each theme's preview picture.
	 */
	private static String buildDefinition(String name, int index)
	{
		String nameText = name == null ? "" : name;

		// @formatter:off
		if (context.chalkboardEdition)
		{
			if (nameText.equals("Chalkboard - Dark") || index == 0) return "Chalkboard - Dark|0|Chalkboard|0.180 0.260 0.220|0|0|2|80|2|80|1 1 1 1|0 0 0 0.300|0 0 0 0.000|0 0 0 0.000|0 0 0 0.000|0 0 0 0.000|0 0 0 0.000||0|0|0|1 1 1 0.900|1.000 0.980 0.800|1 1 1 0.900|1 1 1 0.900|1 1 1 0.900";
			if (nameText.equals("Chalkboard - Light") || index == 1) return "Chalkboard - Light|2|Chalkboard|0.180 0.260 0.220|0|0|2|80|2|80|1 1 1 1|0 0 0 0.300|1.000 0.990 0.950|1.000 0.990 0.950|1.000 0.990 0.950|1.000 0.990 0.950|1.000 0.990 0.950||0|0|40|0.150 0.150 0.150|0.100 0.200 0.500|0.150 0.150 0.150|0.150 0.150 0.150|0.150 0.150 0.150";
		}
		else if (context.encryptResponses)
		{
			if (nameText.equals("Franklin - Orange") || index == 0) return "Franklin - Orange|2||1.000 0.550 0.100|2|40|0|80|0|80|1 1 1 1|0 0 0 0.300|1 1 1 1|1 1 1 1|1 1 1 1|1 1 1 1|1 1 1 1||0|0|40|0.100 0.100 0.100|0.100 0.100 0.100|0.100 0.100 0.100|0.100 0.100 0.100|0.100 0.100 0.100";
		}
		else if (context.altGoalMode)
		{
			if (nameText.equals("Light") || index == 0) return "Light|0||1 1 1 1|0|0|1|60|1|60|0 0 0 1|1 1 1 0.000|1 1 1 1|1 1 1 1|1 1 1 1|1 1 1 1|1 1 1 1||0|0|0|0 0 0 1|0 0 0 1|0 0 0 1|0 0 0 1|0 0 0 1";
			if (nameText.equals("Dark") || index == 1) return "Dark|0||0 0 0 1|0|0|0|60|0|60|1 1 1 1|0 0 0 0.000|0 0 0 1|0 0 0 1|0 0 0 1|0 0 0 1|0 0 0 1||0|0|0|1 1 1 1|1 1 1 1|1 1 1 1|1 1 1 1|1 1 1 1";
		}
		else
		{
			// The first entry whose name or index matches wins. Indices 19 and 20 have no entry.
			if (nameText.equals("Black Background") || index == 0) return "Black Background|0||0 0 0 1|0|0|0|60|0|60|1 1 1 1|0 0 0 0.000|0 0 0 1|0 0 0 1|0 0 0 1|0 0 0 1|0 0 0 1||0|0|0|1 1 1 1|1 1 1 1|1 1 1 1|1 1 1 1|1 1 1 1";
			if (nameText.equals("White Background") || index == 1) return "White Background|0||1 1 1 1|0|0|1|60|1|60|0 0 0 1|1 1 1 0.000|1 1 1 1|1 1 1 1|1 1 1 1|1 1 1 1|1 1 1 1||0|0|0|0 0 0 1|0 0 0 1|0 0 0 1|0 0 0 1|0 0 0 1";
			if (nameText.equals("Custom") || index == 2) return "Custom|3||0.200 0.200 0.200|0|0|0|60|0|60|1 1 1 1|0 0 0 0.000|0 0 0 1|0 0 0 1|0 0 0 1|0 0 0 1|0 0 0 1||0|0|0|1 1 1 1|1 1 1 1|1 1 1 1|1 1 1 1|1 1 1 1";
			if (nameText.equals("Paper - Clear") || index == 3) return "Paper - Clear|0||0.960 0.940 0.880|2|20|1|60|1|60|0 0 0 1|1 1 1 0.000|0.990 0.980 0.940|0.990 0.980 0.940|0.990 0.980 0.940|0.990 0.980 0.940|0.990 0.980 0.940||0|0|0|0.150 0.150 0.150|0.150 0.150 0.150|0.150 0.150 0.150|0.150 0.150 0.150|0.150 0.150 0.150";
			if (nameText.equals("Paper - Rounded") || index == 4) return "Paper - Rounded|2||0.850 0.820 0.750|0|0|1|60|1|60|0 0 0 1|1 1 1 0.000|0.990 0.980 0.940|0.990 0.980 0.940|0.990 0.980 0.940|0.990 0.980 0.940|0.990 0.980 0.940||0|0|30|0.150 0.150 0.150|0.150 0.150 0.150|0.150 0.150 0.150|0.150 0.150 0.150|0.150 0.150 0.150";
			if (nameText.equals("Paper - Square") || index == 5) return "Paper - Square|3||0.850 0.820 0.750|0|0|1|60|1|60|0 0 0 1|1 1 1 0.000|0.990 0.980 0.940|0.990 0.980 0.940|0.990 0.980 0.940|0.990 0.980 0.940|0.990 0.980 0.940||0|0|30|0.150 0.150 0.150|0.150 0.150 0.150|0.150 0.150 0.150|0.150 0.150 0.150|0.150 0.150 0.150";
			if (nameText.equals("Sky - Dark") || index == 6) return "Sky - Dark|2||0.050 0.120 0.250|1|50|2|80|2|80|1 1 1 1|0 0 0 0.300|0 0 0 0.500|0 0 0 0.500|0 0 0 0.500|0 0 0 0.500|0 0 0 0.500||0|0|20|1 1 1 1|1 1 1 1|1 1 1 1|1 1 1 1|1 1 1 1";
			if (nameText.equals("Sky - Clear") || index == 7) return "Sky - Clear|0||0.450 0.680 0.900|2|40|2|80|2|80|1 1 1 1|0 0 0 0.300|1 1 1 0.850|1 1 1 0.850|1 1 1 0.850|1 1 1 0.850|1 1 1 0.850||0|0|0|1 1 1 1|1 1 1 1|1 1 1 1|1 1 1 1|1 1 1 1";
			if (nameText.equals("Sky - Rounded") || index == 8) return "Sky - Rounded|2||0.450 0.680 0.900|2|40|2|80|2|80|1 1 1 1|0 0 0 0.300|1 1 1 0.850|1 1 1 0.850|1 1 1 0.850|1 1 1 0.850|1 1 1 0.850||0|0|30|0.050 0.150 0.300|0.050 0.150 0.300|0.050 0.150 0.300|0.050 0.150 0.300|0.050 0.150 0.300";
			if (nameText.equals("Sky - Square") || index == 9) return "Sky - Square|3||0.450 0.680 0.900|2|40|2|80|2|80|1 1 1 1|0 0 0 0.300|1 1 1 0.850|1 1 1 0.850|1 1 1 0.850|1 1 1 0.850|1 1 1 0.850||0|0|30|0.050 0.150 0.300|0.050 0.150 0.300|0.050 0.150 0.300|0.050 0.150 0.300|0.050 0.150 0.300";
			if (nameText.equals("Sky - Fuzzy") || index == 10) return "Sky - Fuzzy|4||0.450 0.680 0.900|2|40|2|80|2|80|1 1 1 1|0 0 0 0.300|1 1 1 0.700|1 1 1 0.700|1 1 1 0.700|1 1 1 0.700|1 1 1 0.700||0|0|0|0.050 0.150 0.300|0.050 0.150 0.300|0.050 0.150 0.300|0.050 0.150 0.300|0.050 0.150 0.300";
			if (nameText.equals("Wood - Dark") || index == 11) return "Wood - Dark|2||0.200 0.120 0.060|1|50|2|80|2|80|1 1 1 1|0 0 0 0.300|0 0 0 0.500|0 0 0 0.500|0 0 0 0.500|0 0 0 0.500|0 0 0 0.500||0|0|20|1.000 0.950 0.850|1.000 0.950 0.850|1.000 0.950 0.850|1.000 0.950 0.850|1.000 0.950 0.850";
			if (nameText.equals("Wood - Clear") || index == 12) return "Wood - Clear|0||0.450 0.300 0.170|1|30|2|80|2|80|1 1 1 1|0 0 0 0.300|0.980 0.960 0.900|0.980 0.960 0.900|0.980 0.960 0.900|0.980 0.960 0.900|0.980 0.960 0.900||0|0|0|1 1 1 1|1 1 1 1|1 1 1 1|1 1 1 1|1 1 1 1";
			if (nameText.equals("Wood - Rounded") || index == 13) return "Wood - Rounded|2||0.450 0.300 0.170|1|30|2|80|2|80|1 1 1 1|0 0 0 0.300|0.980 0.960 0.900|0.980 0.960 0.900|0.980 0.960 0.900|0.980 0.960 0.900|0.980 0.960 0.900||0|0|40|0.200 0.120 0.060|0.200 0.120 0.060|0.200 0.120 0.060|0.200 0.120 0.060|0.200 0.120 0.060";
			if (nameText.equals("Wood - Square") || index == 14) return "Wood - Square|3||0.450 0.300 0.170|1|30|2|80|2|80|1 1 1 1|0 0 0 0.300|0.980 0.960 0.900|0.980 0.960 0.900|0.980 0.960 0.900|0.980 0.960 0.900|0.980 0.960 0.900||0|0|40|0.200 0.120 0.060|0.200 0.120 0.060|0.200 0.120 0.060|0.200 0.120 0.060|0.200 0.120 0.060";
			if (nameText.equals("Wood - Fuzzy") || index == 15) return "Wood - Fuzzy|4||0.450 0.300 0.170|1|30|2|80|2|80|1 1 1 1|0 0 0 0.300|0.980 0.960 0.900 0.800|0.980 0.960 0.900 0.800|0.980 0.960 0.900 0.800|0.980 0.960 0.900 0.800|0.980 0.960 0.900 0.800||0|0|0|0.200 0.120 0.060|0.200 0.120 0.060|0.200 0.120 0.060|0.200 0.120 0.060|0.200 0.120 0.060";
			if (nameText.equals("Leaf - Rounded") || index == 16) return "Leaf - Rounded|2||0.300 0.500 0.200|2|30|2|80|2|80|1 1 1 1|0 0 0 0.300|1 1 1 0.900|1 1 1 0.900|1 1 1 0.900|1 1 1 0.900|1 1 1 0.900||0|0|30|0.100 0.250 0.050|0.100 0.250 0.050|0.100 0.250 0.050|0.100 0.250 0.050|0.100 0.250 0.050";
			if (nameText.equals("Leaf - Square") || index == 17) return "Leaf - Square|3||0.300 0.500 0.200|2|30|2|80|2|80|1 1 1 1|0 0 0 0.300|1 1 1 0.900|1 1 1 0.900|1 1 1 0.900|1 1 1 0.900|1 1 1 0.900||0|0|30|0.100 0.250 0.050|0.100 0.250 0.050|0.100 0.250 0.050|0.100 0.250 0.050|0.100 0.250 0.050";
			if (nameText.equals("Leaf - Fuzzy") || index == 18) return "Leaf - Fuzzy|4||0.300 0.500 0.200|2|30|2|80|2|80|1 1 1 1|0 0 0 0.300|1 1 1 0.750|1 1 1 0.750|1 1 1 0.750|1 1 1 0.750|1 1 1 0.750||0|0|0|0.100 0.250 0.050|0.100 0.250 0.050|0.100 0.250 0.050|0.100 0.250 0.050|0.100 0.250 0.050";
			if (nameText.equals("Pastels") || index == 21) return "Pastels|2||0.960 0.930 0.960|0|0|1|60|1|60|0 0 0 1|1 1 1 0.000|1.000 0.850 0.850|0.850 0.950 1.000|0.880 1.000 0.850|1.000 0.970 0.800|0.930 0.880 1.000||0|0|20|0.200 0.200 0.200|0.200 0.200 0.200|0.200 0.200 0.200|0.200 0.200 0.200|0.200 0.200 0.200";
			if (nameText.equals("Deep Blue") || index == 22) return "Deep Blue|3||0.020 0.060 0.200|1|40|0|80|0|80|1 1 1 1|0 0 0 0.300|0.050 0.150 0.400|0.050 0.150 0.400|0.050 0.150 0.400|0.050 0.150 0.400|0.050 0.150 0.400||0|0|30|1 1 1 1|1 1 1 1|1 1 1 1|1 1 1 1|1 1 1 1";
			if (nameText.equals("Chalkboard - Clear") || index == 23) return "Chalkboard - Clear|0|Chalkboard|0.180 0.260 0.220|0|0|2|80|2|80|1 1 1 1|0 0 0 0.300|0 0 0 0.000|0 0 0 0.000|0 0 0 0.000|0 0 0 0.000|0 0 0 0.000||0|0|0|1 1 1 0.900|1 1 1 0.900|1 1 1 0.900|1 1 1 0.900|1 1 1 0.900";
			if (nameText.equals("Chalkboard - Clear 2") || index == 24) return "Chalkboard - Clear 2|0|Chalkboard|0.180 0.260 0.220|0|0|2|80|2|80|1 1 1 1|0 0 0 0.300|0 0 0 0.000|0 0 0 0.000|0 0 0 0.000|0 0 0 0.000|0 0 0 0.000||0|0|0|1.000 0.980 0.800|0.800 0.900 1.000|1.000 0.850 0.850|0.850 1.000 0.850|1 1 1 0.900";
		}

		return null;
		// @formatter:on
	}
}
