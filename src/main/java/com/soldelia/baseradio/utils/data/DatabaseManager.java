/*
 * Wraps the helper's two DAOs in a process-wide singleton that answers station queries and
 * name/value lookups. init must run once with a Context before the no-argument getInstance is
 * used, because that method returns null until then. The database file name is the string resource
 * named db_name plus ".sql". Most station reads keep only status 1 and unpublish_once 0 and sort
 * by name, and station_save picks update or insert by nid. The data methods swallow exceptions, so
 * failures show up as false, null, an empty list, the default value or a silent no-op.
 */
package com.soldelia.baseradio.utils.data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.models.Variable;
import com.soldelia.baseradio.utils.misc.Misc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {
    /**
     * The single shared instance, set once by init and never replaced.
     */
    static private DatabaseManager instance;

    /**
     * synchronized so that two threads calling init at the same time create only one instance;
     * later calls ignore their context.
     */
    static public synchronized void init(Context context) {
        if (null == instance) {
            instance = new DatabaseManager(context);
        }
    }

    static public DatabaseManager getInstance(Context context) {
        init(context); // just in case it wasn't initialized before
        return instance;
    }

    /**
     * Returns null if init has not run yet; DataAccessHelper.onUpgrade calls this, so it depends
     * on the instance already being set.
     */
    static public DatabaseManager getInstance() {
        return instance;
    }

    private DataAccessHelper helper;

    private DatabaseManager(Context context) {
        // The resource is looked up by name at run time. If db_name is absent, getIdentifier
        // returns 0 and getString throws. For example, a value of radio opens radio.sql.
        String db_name = context.getString(context.getResources().getIdentifier("db_name", "string", context.getPackageName()));
        helper = new DataAccessHelper(context, db_name + ".sql");
    }

    private DataAccessHelper getHelper() {
        return helper;
    }

    /**
     * Matches any row with this nid, whatever its status; a query error or a null DAO yields
     * false.
     */
    public boolean station_exists(int nid) {
        Dao<Station, Integer> StationDao = getHelper().StationDao();
        List<Station> items;
        try {
            items = StationDao.queryForEq("nid", nid);
            if (items.size() > 0) return true;
        } catch (Exception e) {
        }
        return false;
    }

    public void station_insert(Station item) {
        Dao<Station, Integer> StationDao = getHelper().StationDao();
        try {
            StationDao.create(item);
        } catch (Exception e) {
        }
    }

    public void station_update(Station item) {
        Dao<Station, Integer> StationDao = getHelper().StationDao();
        try {
            StationDao.update(item);
        } catch (Exception e) {
        }
    }

    /**
     * Upsert by nid. Copying the existing row's id onto item makes update write over that row
     * rather than relying on whatever id item carried. When no row matches, a new row is created.
     */
    public void station_save(Station item) {
        Station existent = station_load(item.getNid());
        if (null != existent) {
            item.setId(existent.getId());
            station_update(item);
        } else {
            station_insert(item);
        }
    }

    /**
     * Returns the first of possibly several rows with this nid, or null when there is no match or
     * an error occurs.
     */
    public Station station_load(int nid) {
        Dao<Station, Integer> StationDao = getHelper().StationDao();
        try {
            List<Station> items = StationDao.queryForEq("nid", nid);
            if (items.size() > 0) {
                return items.get(0);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public void station_delete(Station item) {
        Dao<Station, Integer> StationDao = getHelper().StationDao();
        try {
            StationDao.delete(item);
        } catch (Exception e) {
        }
    }

    /**
     * Errors give an empty list rather than null, so callers can iterate without a check.
     */
    public List<Station> station_load_all() {
        Dao<Station, Integer> StationDao = getHelper().StationDao();
        List<Station> items;
        try {
            QueryBuilder<Station, Integer> builder = StationDao.queryBuilder();
            Where<Station, Integer> where = builder.where();
            where.eq("status", 1).and().eq("unpublish_once", 0);
            builder.orderBy("name", true);
            items = builder.query();
        } catch (SQLException e) {
            items = new ArrayList<Station>();
        } catch (Exception e) {
            items = new ArrayList<Station>();
        }

        return items;
    }

    /**
     * The same filter as station_load_all, with favorite equal to Y added.
     */
    public List<Station> station_load_favorites() {
        Dao<Station, Integer> StationDao = getHelper().StationDao();
        List<Station> items;
        try {
            QueryBuilder<Station, Integer> builder = StationDao.queryBuilder();
            Where<Station, Integer> where = builder.where();
            where.eq("status", 1).and().eq("favorite", "Y").and().eq("unpublish_once", 0);
            builder.orderBy("name", true);
            items = builder.query();
        } catch (SQLException e) {
            items = new ArrayList<Station>();
        } catch (Exception e) {
            items = new ArrayList<Station>();
        }

        return items;
    }

    public List<Station> station_searching(String str, String favorite) {
        // Wraps the term in % for a substring LIKE match (for example, rock becomes %rock%) and
        // then passes the whole pattern, wildcards included, through Misc.normalize_string.
        str = Misc.normalize_string("%" + str + "%");
        Dao<Station, Integer> StationDao = getHelper().StationDao();
        List<Station> items;
        try {
            QueryBuilder<Station, Integer> builder = StationDao.queryBuilder();
            Where<Station, Integer> where = builder.where();
            where.eq("status", 1).and().eq("unpublish_once", 0).and().like("search_text", str);
            // Any value other than "all", including an empty string, limits results to favorites.
            // A null favorite throws here, is caught, and gives an empty list.
            if (!favorite.equals("all")) {
                where.and().eq("favorite", "Y");
            }
            builder.orderBy("name", true);
            items = builder.query();
        } catch (SQLException e) {
            items = new ArrayList<Station>();
        } catch (Exception e) {
            items = new ArrayList<Station>();
        }

        return items;
    }

    /**
     * Unlike the other loaders, this selects status 0 with no unpublish_once filter and no
     * ordering.
     */
    public List<Station> station_load_unpublished() {
        Dao<Station, Integer> StationDao = getHelper().StationDao();
        List<Station> items;
        try {
            items = StationDao.queryForEq("status", 0);
        } catch (SQLException e) {
            items = new ArrayList<Station>();
        } catch (Exception e) {
            items = new ArrayList<Station>();
        }

        return items;
    }

    public List<Station> station_load_multiple(List<Integer> nids) {
        // Returns early for an empty list so that no IN clause without values is built.
        if (nids.isEmpty()) {
            return new ArrayList<Station>();
        }
        Dao<Station, Integer> StationDao = getHelper().StationDao();
        List<Station> items;
        try {
            QueryBuilder<Station, Integer> builder = StationDao.queryBuilder();
            Where<Station, Integer> where = builder.where();
            where.eq("status", 1).and().in("nid", nids);
            PreparedQuery<Station> preparedQuery = where.prepare();
            items = StationDao.query(preparedQuery);
        } catch (SQLException e) {
            items = new ArrayList<Station>();
        } catch (Exception e) {
            items = new ArrayList<Station>();
        }

        return items;
    }

    /**
     * Only stations found by station_load_multiple are marked, so nids without a status-1 row are
     * skipped. The returned list holds the updated objects.
     */
    public List<Station> station_set_favorite_multiple(List<Integer> nids) {
        List<Station> items = station_load_multiple(nids);
        for (Station item : items) {
            item.setFavorite("Y");
            station_save(item);
        }
        return items;
    }

    /**
     * A single UPDATE that clears unpublish_once on every flagged row, which makes those stations
     * visible again to the filtered loaders.
     */
    public void station_reset_unpublish_once() {
        Dao<Station, Integer> StationDao = getHelper().StationDao();
        try {
            UpdateBuilder<Station, Integer> builder =  StationDao.updateBuilder();
            builder.where().eq("unpublish_once", 1);
            builder.updateColumnValue("unpublish_once", 0);
            builder.update();
        } catch (Exception e) {
        }
    }

    /**
     * Loads the whole favorites list only to test whether it is empty.
     */
    public boolean station_there_are_favorites() {
        return (station_load_favorites().size() > 0);
    }

    /**
     * Returns the first match's value, or default_value when the name is absent or the query
     * fails.
     */
    public String variable_get(String name, String default_value) {
        Dao<Variable, String> VariableDao = getHelper().VariableDao();
        List<Variable> items;
        try {
            items = VariableDao.queryForEq("name", name);
            if (items.size() > 0) {
                return items.get(0).getValue();
            }
        } catch (Exception e) {
        }
        return default_value;
    }

    /**
     * A failed lookup is treated like a missing name, so it falls through to an insert.
     */
    public void variable_set(String name, String value) {
        List<Variable> items;
        Dao<Variable, String> VariableDao = getHelper().VariableDao();
        try {
            items = VariableDao.queryForEq("name", name);
        } catch (SQLException e) {
            items = new ArrayList<Variable>();
        } catch (Exception e) {
            items = new ArrayList<Variable>();
        }

        if (items.size() > 0) {
            items.get(0).setValue(value);
            variable_update(items.get(0));
        } else {
            variable_insert(new Variable(name, value));
        }
    }

    /**
     * Deletes every row with this name; an error partway through leaves the remaining rows in
     * place.
     */
    public void variable_del(String name) {
        Dao<Variable, String> VariableDao = getHelper().VariableDao();
        try {
            List<Variable> items = VariableDao.queryForEq("name", name);
            for (int i=0; i<items.size(); i++) {
                VariableDao.delete(items.get(i));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Errors are swallowed, so the caller gets no sign that the write failed.
     */
    public void variable_insert(Variable item) {
        Dao<Variable, String> VariableDao = getHelper().VariableDao();
        try {
            VariableDao.create(item);
        } catch (Exception e) {
        }
    }

    public void variable_update(Variable item) {
        Dao<Variable, String> VariableDao = getHelper().VariableDao();
        try {
            VariableDao.update(item);
        } catch (Exception e) {
        }
    }
}
