/*
 * A SQLiteOpenHelper for a small local database with two key/value style tables. The user table
 * holds one row per type, and only the type "saved" is used, so it stores at most one saved login.
 * The settings table holds text values keyed by setting name, and only the picture-saving flag is
 * used. Each public method opens the database, runs one query, insert, update or delete, and then
 * closes it. Booleans are stored as the text "true" or "false" and read back by comparing with
 * "true".
 */
package com.valdetia.raskils.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valdetia.raskils.model.User;

public class MyDBHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "raskilsDB.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
     * and rebuilds both tables.
     */
    public static final int DATABASE_VERSION = 5;
    private static final String TYPE_USER_SAVED = "saved";
    private static final String TABLE_USER = "user";
    private static final String COLUMN_TYPE = "type";
    /**
     * These indexes must match the column order in onCreate, because SELECT * returns columns in
     * declared order; for example, firstName is the ninth column, so its index is 8.
     */
    private static final int COLUMN_TYPE_INDEX = 0;
    private static final String COLUMN_USERNAME = "username";
    private static final int COLUMN_USERNAME_INDEX = 1;
    private static final String COLUMN_PASSWORD = "password";
    private static final int COLUMN_PASSWORD_INDEX = 2;
    private static final String COLUMN_EMAIL = "email";
    private static final int COLUMN_EMAIL_INDEX = 3;
    private static final String COLUMN_FACEBOOK_ID = "facebookId";
    private static final int COLUMN_FACEBOOK_ID_INDEX = 4;
    private static final String COLUMN_USER_ID = "userId";
    private static final int COLUMN_USER_ID_INDEX = 5;
    private static final String COLUMN_NEW_ACCOUNT = "newAccount";
    private static final int COLUMN_NEW_ACCOUNT_INDEX = 6;
    private static final String COLUMN_FACEBOOK_TOKEN = "facebookToken";
    private static final int COLUMN_FACEBOOK_TOKEN_INDEX = 7;
    private static final String COLUMN_FIRST_NAME = "firstName";
    private static final int COLUMN_FIRST_NAME_INDEX = 8;
    private static final String COLUMN_LAST_NAME = "lastName";
    private static final int COLUMN_LAST_NAME_INDEX = 9;

    private static final String TABLE_SETTINGS = "settings";
    private static final String COLUMN_SETTINGS_TYPE = "setting_type";
    private static final int COLUMN_SETTINGS_TYPE_INDEX = 0;
    private static final String COLUMN_SETTINGS_VALUE = "setting_value";
    private static final int COLUMN_SETTINGS_VALUE_INDEX = 1;
    private static final String SETTINGS_TYPE_SAVE_PICS_TO_PHONE = "save_pics_to_phone";

    private static final String TAG = "MyDBHandler";

    /**
     * The name and version arguments are ignored, so every instance opens the same file at
     * DATABASE_VERSION; only the cursor factory is passed through.
     */
    public MyDBHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // type is the primary key, so a second row with the same type is rejected.
        String CREATE_USER_TABLE = "CREATE TABLE " + TABLE_USER +
                "("
                + COLUMN_TYPE + " TEXT PRIMARY KEY, "
                + COLUMN_USERNAME + " TEXT, "
                + COLUMN_PASSWORD + " TEXT, "
                + COLUMN_EMAIL + " TEXT, "
                + COLUMN_FACEBOOK_ID + " TEXT, "
                + COLUMN_USER_ID + " INTEGER, "
                + COLUMN_NEW_ACCOUNT + " TEXT, "
                + COLUMN_FACEBOOK_TOKEN + " TEXT, "
                + COLUMN_FIRST_NAME + " TEXT, "
                + COLUMN_LAST_NAME + " TEXT"
                + ")";

        String CREATE_SETTINGS_TABLE = "CREATE TABLE " + TABLE_SETTINGS +
                                        "("
                                        + COLUMN_SETTINGS_TYPE + " TEXT PRIMARY KEY, "
                                        + COLUMN_SETTINGS_VALUE + " TEXT"
                                        + ")";

        db.execSQL(CREATE_USER_TABLE);
        db.execSQL(CREATE_SETTINGS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards the saved user and all settings rather than migrating them; onCreate
        // then recreates empty tables.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
        onCreate(db);
    }

    /**
     * Inserts the row keyed "saved". If that row already exists, the primary key conflict makes
     * insert return -1 and nothing changes, so callers must use updateSavedUser once a user is
     * stored.
     */
    public void addSavedUser(User user) {
        Log.i("Database", "User stored!");

        ContentValues values = new ContentValues();
        values.put(COLUMN_TYPE, TYPE_USER_SAVED);
        values.put(COLUMN_USERNAME, user.getUsername());
        values.put(COLUMN_PASSWORD, user.getPassword());
        values.put(COLUMN_EMAIL, user.getEmail());
        values.put(COLUMN_FACEBOOK_ID, user.getFacebookId());
        values.put(COLUMN_USER_ID, user.getUserId());
        if(user.isNewAccount()) {
            values.put(COLUMN_NEW_ACCOUNT, "true");
        } else {
            values.put(COLUMN_NEW_ACCOUNT, "false");
        }
        values.put(COLUMN_FACEBOOK_TOKEN, user.getFacebookToken());
        values.put(COLUMN_FIRST_NAME, user.getFirstName());
        values.put(COLUMN_LAST_NAME, user.getLastName());

        SQLiteDatabase db = getWritableDatabase();

        db.insert(TABLE_USER, null, values);
        db.close();
    }

    public User getSavedUser() {
        Log.i("Database", "User gotten!");

        // Matches on the primary key, so the cursor holds zero or one row, and moveToLast stays on
        // that row.
        String query = "SELECT * FROM " + TABLE_USER + " WHERE " + COLUMN_TYPE +
                " = \"" + TYPE_USER_SAVED + "\"";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        User user = new User();

        if(cursor.moveToFirst()) {
            cursor.moveToLast();
            Log.i("Database", cursor.getString(COLUMN_FIRST_NAME_INDEX));
            user.setUsername(cursor.getString(COLUMN_USERNAME_INDEX));
            user.setPassword(cursor.getString(COLUMN_PASSWORD_INDEX));
            user.setEmail(cursor.getString(COLUMN_EMAIL_INDEX));
            user.setFacebookId(cursor.getString(COLUMN_FACEBOOK_ID_INDEX));
            // userId is an INTEGER column; getString returns it as text, for example 42 becomes
            // "42", which parseInt turns back into 42.
            user.setUserId(Integer.parseInt(cursor.getString(COLUMN_USER_ID_INDEX)));
            // Only the exact text "true" marks a new account; any other stored string reads as
            // false.
            if(cursor.getString(COLUMN_NEW_ACCOUNT_INDEX).equals("true")) {
                user.setNewAccount(true);
            } else {
                user.setNewAccount(false);
            }
            user.setFacebookToken(cursor.getString(COLUMN_FACEBOOK_TOKEN_INDEX));
            user.setFirstName(cursor.getString(COLUMN_FIRST_NAME_INDEX));
            user.setLastName(cursor.getString(COLUMN_LAST_NAME_INDEX));

        } else {
            // A null return means no user is saved, which SplashScreenActivity treats as needing
            // login.
            user = null;
        }

        cursor.close();
        db.close();
        return user;
    }

    public void updateSavedUser(User user) {
        Log.i("Database", "User updated!");

        ContentValues values = new ContentValues();
        values.put(COLUMN_USERNAME, user.getUsername());
        values.put(COLUMN_PASSWORD, user.getPassword());
        values.put(COLUMN_EMAIL, user.getEmail());
        values.put(COLUMN_FACEBOOK_ID, user.getFacebookId());
        values.put(COLUMN_USER_ID, user.getUserId());
        if(user.isNewAccount()) {
            values.put(COLUMN_NEW_ACCOUNT, "true");
        } else {
            values.put(COLUMN_NEW_ACCOUNT, "false");
        }
        values.put(COLUMN_FACEBOOK_TOKEN, user.getFacebookToken());
        values.put(COLUMN_FIRST_NAME, user.getFirstName());
        values.put(COLUMN_LAST_NAME, user.getLastName());

        SQLiteDatabase db = getWritableDatabase();

        // Changes only the row keyed "saved"; when no such row exists, nothing is updated and no
        // row is created.
        db.update(TABLE_USER, values, COLUMN_TYPE + "=\"" + TYPE_USER_SAVED + "\"" , null);
        db.close();
    }

    public boolean deleteSavedUser() {
        Log.i("Database", "User deleted!");

        boolean result = false;

        // The select runs first only to find out whether a row exists, so the method can report
        // true only when there was a saved user to delete.
        String query = "SELECT * FROM " + TABLE_USER + " WHERE " + COLUMN_TYPE + " = \"" + TYPE_USER_SAVED + "\"";
        SQLiteDatabase db = getWritableDatabase();

        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst()){
            db.delete(TABLE_USER, COLUMN_TYPE + " = ?",
                    new String[] { TYPE_USER_SAVED });
            result = true;
        }

        cursor.close();
        db.close();
        return result;
    }

    /**
     * Inserts the flag under its setting key; a second call fails on the primary key, so later
     * changes go through updateSavePicsToPhone.
     */
    public void initSavePicsToPhone(boolean savePicsToPhone) {
        Log.i(TAG, "Save Pics To Phone stored!");

        ContentValues values = new ContentValues();
        values.put(COLUMN_SETTINGS_TYPE, SETTINGS_TYPE_SAVE_PICS_TO_PHONE);
        // String.valueOf stores the boolean as "true" or "false", the form getSavePicsToPhone
        // compares against.
        values.put(COLUMN_SETTINGS_VALUE, String.valueOf(savePicsToPhone));

        SQLiteDatabase db = getWritableDatabase();
        db.insert(TABLE_SETTINGS, null, values);
        db.close();
    }

    public void updateSavePicsToPhone(boolean savePicsToPhone) {
        Log.i(TAG, "Save Pics To Phone updated!");

        ContentValues values = new ContentValues();
        values.put(COLUMN_SETTINGS_TYPE, SETTINGS_TYPE_SAVE_PICS_TO_PHONE);
        values.put(COLUMN_SETTINGS_VALUE, String.valueOf(savePicsToPhone));

        SQLiteDatabase db = getWritableDatabase();
        // Affects only an existing row; if the setting was never initialised, this update changes
        // nothing.
        db.update(TABLE_SETTINGS, values, COLUMN_SETTINGS_TYPE + "=\""
                + SETTINGS_TYPE_SAVE_PICS_TO_PHONE + "\"" , null);
        db.close();
    }

    /**
     * Returns the stored flag, or true when no row exists yet, so the first call both reads and
     * writes the settings table.
     */
    public boolean getSavePicsToPhone() {
        boolean result = false;

        String query = "SELECT * FROM " + TABLE_SETTINGS + " WHERE " + COLUMN_SETTINGS_TYPE +
                " = \"" + SETTINGS_TYPE_SAVE_PICS_TO_PHONE + "\"";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        boolean initialized = false;

        if(cursor.moveToFirst()) {
            initialized = true;
            cursor.moveToFirst();

            // Only the exact stored text "true" yields true; "false" or any other value leaves
            // result false.
            if(cursor.getString(COLUMN_SETTINGS_VALUE_INDEX).equals("true")) {
                result = true;
            }
        }

        // no stored setting yet: default to saving pictures and persist that default
        if (!initialized) {
            result = true;
            initSavePicsToPhone(result);
        }

        cursor.close();
        db.close();

        return result;
    }

}
