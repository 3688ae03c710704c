/*
 * Opens the app's SQLite database through OrmLite, creates the Station and Variable tables on a
 * new file, and migrates older files in onUpgrade by the stored version number. An upgrade queues
 * raw SQL for each version step the file is below, runs it, and then rewrites station rows through
 * the DatabaseManager singleton. Both DAOs are fetched lazily and cached in fields that close
 * clears, so the next accessor call fetches them again.
 */
package com.soldelia.baseradio.utils.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.models.Variable;
import com.soldelia.baseradio.utils.misc.Misc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DataAccessHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Cached DAOs, null until the first accessor call and again after close; if getDao fails the
     * field stays null and the accessor returns null.
     */
    private Dao<Station, Integer> StationDao;
    private Dao<Variable, String> VariableDao;

    // ATTENTION: the database version must be incremented with every new deploy that requires db upgrade
    private static final int DATABASE_VERSION = 15;

    /**
     * database_name is the file the helper opens; DATABASE_VERSION is passed as the target, so
     * SQLite calls onCreate for a new file and onUpgrade when the stored version is lower.
     */
    public DataAccessHelper(Context context, String database_name) {
        super(context, database_name, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Builds both tables from their annotated model classes; a failure is only logged, so the
        // helper carries on with whichever tables were created.
        try {
            TableUtils.createTable(connectionSource, Station.class);
            TableUtils.createTable(connectionSource, Variable.class);
        } catch (SQLException e) {
            Log.e(DataAccessHelper.class.getName(), "SQL exception.", e);
        } catch (Exception e) {
            Log.e(DataAccessHelper.class.getName(), "General exception.", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            List<String> allSql = new ArrayList<String>();
            // The blocks are cumulative and run in ascending order. For example, oldVersion 7
            // skips the first two blocks and queues the version 8, 9, 11 and 15 statements, while
            // oldVersion 12 queues only the version 15 block.
            if (oldVersion < 6) {
                allSql.add("ALTER TABLE `Station` ADD COLUMN `last_check` INTEGER;");
            }
            if (oldVersion < 7) {
                allSql.add("ALTER TABLE `Station` ADD COLUMN `relay` VARCHAR;");
                allSql.add("UPDATE `Variable` SET `value` = '' WHERE `name` = 'last_update';");
            }
            if (oldVersion < 8) {
                allSql.add("ALTER TABLE `station` ADD COLUMN `status` INTEGER;");
                allSql.add("ALTER TABLE `station` ADD COLUMN `frequency` VARCHAR;");
                allSql.add("ALTER TABLE `station` ADD COLUMN `long_description` VARCHAR;");
                allSql.add("ALTER TABLE `station` ADD COLUMN `website` VARCHAR;");
                // Copies _status into the new status column for rows with a positive nid before
                // _status is zeroed; reversing these two statements would lose the old values.
                allSql.add("UPDATE `station` SET `status` = `_status` WHERE `nid` > 0;");
                allSql.add("UPDATE `station` SET `_status` = 0 WHERE `_status` <> 0;");
                allSql.add("UPDATE `variable` SET `value` = '' WHERE `name` = 'last_update';");
            }
            if (oldVersion < 9) {
                allSql.add("ALTER TABLE `station` ADD COLUMN `facebook` VARCHAR;");
            }
            if (oldVersion < 11) {
                allSql.add("ALTER TABLE `station` ADD COLUMN `logo_webp` VARCHAR;");
            }
            if (oldVersion < 15) {
                // SQLite only accepts ADD COLUMN with NOT NULL when a DEFAULT is given, because
                // existing rows need a value; the UPDATE after it also sets rows with a positive
                // nid to 0.
                allSql.add("ALTER TABLE `station` ADD COLUMN `unpublish_once` INTEGER DEFAULT 0 NOT NULL;");
                allSql.add("UPDATE `station` SET `unpublish_once` = 0 WHERE `nid` > 0;");
            }

            // Statements run in the order they were queued, before steps 13 and 14 load and save
            // the stations through the shared manager, which need every column. A failure stops
            // the rest and is only logged, so the version still counts as upgraded.
            for (String sql : allSql) {
                database.execSQL(sql);
            }
            // station_load_all returns only rows with status 1 and unpublish_once 0, so other rows
            // keep their old values here. station_save matches by nid, so each loaded row is
            // written back in place.
            if (oldVersion < 13) {
                List<Station> stations = DatabaseManager.getInstance().station_load_all();
                for (Station station : stations) {
                    station.setLogo_webp(Misc.remove_domain(station.getLogo_webp()));
                    DatabaseManager.getInstance().station_save(station);
                }
            }
            if (oldVersion < 14) {
                List<Station> stations = DatabaseManager.getInstance().station_load_all();
                for (Station station : stations) {
                    // Html.fromHtml turns markup and entities in name and description into plain
                    // text. refresh_search_text is called after both fields change and before the
                    // save.
                    station.setName(Html.fromHtml(station.getName()).toString());
                    station.setDescription(Html.fromHtml(station.getDescription()).toString());
                    station.refresh_search_text();
                    DatabaseManager.getInstance().station_save(station);
                }
            }
        } catch (android.database.SQLException e) {
            Log.e(DataAccessHelper.class.getName(), "SQL exception during onUpgrade.", e);
        } catch (Exception e) {
            Log.e(DataAccessHelper.class.getName(), "General exception during onUpgrade.", e);
        }
    }

    @Override
    public void close() {
        // Closes the connection first, then drops the cached DAOs so the next accessor call
        // fetches fresh ones.
        super.close();
        StationDao = null;
        VariableDao = null;
    }

    /**
     * Lazy getter that returns the cached DAO or fetches it with getDao. If that fetch fails it
     * returns null, and the DatabaseManager callers then fail inside their own try blocks.
     */
    public Dao<Station, Integer> StationDao() {
        if (StationDao == null) {
            try {
                StationDao = getDao(Station.class);
            } catch (SQLException e) {
                Log.e(DataAccessHelper.class.getName(), "SQL exception.", e);
            } catch (Exception e) {
                Log.e(DataAccessHelper.class.getName(), "General exception.", e);
            }
        }
        return StationDao;
    }

    /**
     * Same lazy pattern as StationDao, keyed by a String name.
     */
    public Dao<Variable, String> VariableDao() {
        if (VariableDao == null) {
            try {
                VariableDao = getDao(Variable.class);
            } catch (SQLException e) {
                Log.e(DataAccessHelper.class.getName(), "SQL exception.", e);
            } catch (Exception e) {
                Log.e(DataAccessHelper.class.getName(), "General exception.", e);
            }
        }
        return VariableDao;
    }
}
