/*
 * A single named setting as one ORMLite row, with its name as the key and its value as text.
 * Setting a name that already exists replaces its value rather than adding a row, as the database
 * tests check.
 */
package com.soldelia.baseradio.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Name/value setting stored through ORMLite (last_update, domain_to_use, interstitial counters...).
 */
@DatabaseTable(tableName = "variable")
public class Variable {

   /**
    * id = true makes the name the primary key, so one row exists per name.
    */
   @DatabaseField(id = true)
   private String name;
   @DatabaseField
   private String value;

   /**
    * ORMLite builds rows through this no-argument constructor and then fills the fields.
    */
   public Variable()
   {
      // Needed by ORMLite
   }

   public Variable(String name, String value)
   {
      this.name  = name;
      this.value = value;
   }

   public String getValue() {
      return value;
   }
   public void setValue(String value) {
      this.value = value;
   }

}
