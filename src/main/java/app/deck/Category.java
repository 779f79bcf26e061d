/*
 * Holds one category row of a deck and reads it from or writes it to the Category table of
 * settings.getDatabase2(). The insert, update and delete statements are compiled on first use and
 * cached in static fields shared by all instances, until closeStatements closes them and nulls
 * them so that the next call compiles them again. Setters mark the object dirty, and saveIfDirty
 * writes to the database only in that case, while insert takes its id from the new row. The
 * placeholder count is fixed when a statement is compiled, so a change to
 * settings.cloudIdColumnExists takes effect only after closeStatements.
 */
package app.deck;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import app.model.ItemList;
import app.settings.AppHelper;
import app.settings.AppSettings;

public class Category {

	private static final AppHelper dbLogger;
	private static SQLiteStatement insertStatement, updateStatement, 
			deleteStatement, deleteAllStatement;
	private static final AppSettings settings;
	private boolean dirty, expanded;
	/**
	 * id is -1 until the row is inserted or loaded, and section is 1-based, as loadCategories uses
	 * it.
	 */
	private int cloudId, deckId, id, section, sortOrder;
	private String name;
	
	static {
		dbLogger = AppHelper.getInstance();
		settings = AppSettings.getInstance();
	}
	
	
	public Category() {
		id = -1;
		name = "";
		return;
	}
	
	
	/**
	 * Values read from the database start clean, and newlines in the name become spaces so that a
	 * name stays on one line.
	 */
	public Category(int categoryID, Deck deck, int section, 
			String name, int sortOrder, int cloudId) {
		id = categoryID;
		// deckId is taken from getDeckId(), the same value loadCategories filters on.
		deckId = deck.getDeckId();
		this.section = section;
		this.name = name.replace("\n", " ");
		this.sortOrder = sortOrder;
		this.cloudId = cloudId;
		dirty = false;
	}
	
	
	public static void deleteAllForDeck(int deckId) {
		if (deleteAllStatement == null) {
			try {
				deleteAllStatement = settings.getDatabase2()
						.compileStatement("delete from Category where DeckID = ?");
			} catch (SQLException e) {
				dbLogger.crashWithMessage("Failed to prepare statement (category " + 
						"deleteAllForDeck) with message: " + e.getLocalizedMessage()); 
			}
		}
		deleteAllStatement.bindLong(1, deckId);
		try {
			deleteAllStatement.execute();
		} catch (SQLException e) {
			dbLogger.crashWithMessage("Failed to execute query (category deleteAllForDeck)" + 
					" with message: " + e.getLocalizedMessage()); 
		}
		// Bindings are cleared so that the shared cached statement starts empty on its next use.
		deleteAllStatement.clearBindings();
	}
	
	
	public static void closeStatements() {
		if (insertStatement != null) insertStatement.close();
		if (updateStatement != null) updateStatement.close();
		if (deleteStatement != null) deleteStatement.close();
		if (deleteAllStatement != null) deleteAllStatement.close();
		// The fields are nulled so that later calls compile fresh statements instead of using
		// closed ones.
		insertStatement = updateStatement = deleteStatement = deleteAllStatement = null;
	}
	
	
	/**
	 * Reads columns by position: 0 id, 2 section, 3 name, 4 sort order and 5 cloud id; column 1,
	 * the deck id, is not read. Section 1 goes to sections[0], and rows come in SortOrder order.
	 */
	public static void loadCategories(Deck deck, ItemList[] sections) {
		Cursor cursor = AppSettings.getInstance().getDatabase2().rawQuery("select * from Category where DeckID = " + 
				deck.getDeckId() + " order by SortOrder", null);
		while (cursor.moveToNext()) {
			Category category = new Category(cursor.getInt(0), deck, 
					cursor.getInt(2), cursor.getString(3), cursor.getInt(4), 
					settings.cloudIdColumnExists ? cursor.getInt(5) : 0);
			sections[category.getSection() - 1].getItems().add(category);
		}
		cursor.close();
	}
	
	
	/**
	 * The first placeholder, the CategoryID, is left unbound, so it is inserted as NULL, and the
	 * row id returned by executeInsert becomes id.
	 */
	public void insert() {
		if (insertStatement == null) {
			try {
				insertStatement = settings.getDatabase2().compileStatement(settings.cloudIdColumnExists ? 
						"insert into Category values (?, ?, ?, ?, ?, ?)" : 
						"insert into Category values (?, ?, ?, ?, ?)");
			} catch (SQLException e) {
				dbLogger.crashWithMessage("Failed to prepare statement (category initWithValues) "
						+ "with message: " + e.getLocalizedMessage()); 
			}
		}
		insertStatement.bindLong(2, deckId);
		insertStatement.bindLong(3, section);
		insertStatement.bindString(4, name);
		insertStatement.bindLong(5, sortOrder);
		if (settings.cloudIdColumnExists) insertStatement.bindLong(6, cloudId);
		try {
			id = (int)insertStatement.executeInsert();
		} catch (SQLException e) {
			dbLogger.crashWithMessage("Failed to execute query (category " +
					"initWithValues) with message: " + e.getLocalizedMessage()); 
		}
		insertStatement.clearBindings();
        dirty = false;
	}
	
	
	/**
	 * Marks the object dirty so that the next saveIfDirty writes a zero cloud id.
	 */
	public void resetCloudId() {
		cloudId = 0;
		dirty = true;
	}
	
	
	public int getCloudId() {
		return cloudId;
	}
	
	
	public void delete() {
		if (deleteStatement == null) {
			try {
				deleteStatement = settings.getDatabase2()
						.compileStatement("delete from Category where CategoryID = ?");
			} catch (SQLException e) {
				dbLogger.crashWithMessage("Failed to prepare statement (category " + 
						"deleteFromDatabase) with message: " + e.getLocalizedMessage()); 
			}
		}
		deleteStatement.bindLong(1, id);
		try {
			deleteStatement.execute();
		} catch (SQLException e) {
			dbLogger.crashWithMessage("Failed to execute query (category deleteFromDatabase)" + 
					" with message: " + e.getLocalizedMessage()); 
		}
		deleteStatement.clearBindings();
	}
	
	
	public int getId() {
		return id;
	}
	
	
	public int getDeckId() {
		return deckId;
	}
	
	
	public boolean isDirty() {
		return dirty;
	}
	
	
	public boolean isExpanded() {
		return expanded;
	}
	
	
	public int getSection() {
		return section;
	}
	
	
	public String getName() {
		return name;
	}
	
	
	/**
	 * Placeholder positions shift with the schema: the id binds at 4 when CloudID exists and at 3
	 * otherwise.
	 */
	public void saveIfDirty() {
		if (dirty) {
			if (updateStatement == null) {
				try {
					updateStatement = settings.getDatabase2().compileStatement(
							settings.cloudIdColumnExists ? "update Category set " + 
							"CategoryName = ?, SortOrder = ?, CloudID = ? where CategoryID = ?" :
							"update Category set CategoryName = ?, SortOrder = ? where CategoryID = ?");
				} catch (SQLException e) {
					dbLogger.crashWithMessage("Failed to prepare statement (category saveIfDirty)" + 
							" with message: " + e.getLocalizedMessage()); 
				}
			}
			updateStatement.bindString(1, name);
			updateStatement.bindLong(2, sortOrder);
			if (settings.cloudIdColumnExists) {
				updateStatement.bindLong(3, cloudId);
				updateStatement.bindLong(4, id);
			}
			else updateStatement.bindLong(3, id);
			try {
				updateStatement.execute();
			} catch (SQLException e) {
				dbLogger.crashWithMessage("Failed to execute query (category saveIfDirty) with " +
						"message: " + e.getLocalizedMessage()); 
			}
			updateStatement.clearBindings();
			dirty = false;
		}
	}
	
	
	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
		dirty = true;
	}
	
	
	public void setExpanded(boolean flag) {
		expanded = flag;
	}
	
	
	/**
	 * The equality check uses the raw argument, before tabs are replaced with spaces.
	 */
	public void setName(String name) {
		if (this.name.equals(name)) return;
		this.name = name.replace("\t", " ");
		dirty = true;
	}
	
	
	public void setSortOrder(int sortOrder) {
		if (this.sortOrder == sortOrder) return;
		this.sortOrder = sortOrder;
		dirty = true;
	}
	
	
}
