package app.data;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the open Flashcards.sql database and the key used for encrypted card text. AppSettings
 * sets both when it opens the database and builds the key; the card rows read them through get().
 */
public class Database {
    private static Database instance;

    /**
     * The open database; null until AppSettings.openDatabase succeeds and again after it closes.
     */
    public SQLiteDatabase db;
    /**
     * The AES key for encrypted decks, from AesCipher.getKeyBytes.
     */
    public byte[] key;

    public static synchronized Database get() {
        if (instance == null)
            instance = new Database();
        return instance;
    }

    /**
     * Runs one statement that returns no rows, with its ? parameters bound in order.
     */
    public void execute(String sql, Object... args) {
        db.execSQL(sql, args);
    }
}
