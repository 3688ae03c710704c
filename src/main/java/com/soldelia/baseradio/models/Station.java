/*
 * Maps one radio station to the ORMLite table station, with a generated id and a unique nid. Every
 * constructor chains to the full one, which fills omitted text with empty strings, favorite with N
 * and the counters with zero, and builds the normalized search_text from name and description.
 * search_text is recomputed by setName, setDescription and update_data; the other setters leave it
 * as it is.
 */
package com.soldelia.baseradio.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.soldelia.baseradio.utils.misc.Misc;

@DatabaseTable(tableName = "station")
public class Station {

   /**
    * Generated by the database on insert; constructors without an id argument pass 0.
    */
   @DatabaseField(generatedId = true, canBeNull = false)
   private int         id;
   /**
    * Unique and non-null; LazyBitmapManager looks stations up by this value.
    */
   @DatabaseField(unique = true, canBeNull = false)
   private int         nid;

   // Main data used by the list
   @DatabaseField
   private String     name;
   @DatabaseField
   private String     description;
   @DatabaseField
   private String     streaming;
   @DatabaseField
   private String     relay;
   /**
    * Base64-encoded image bytes, or empty; the list decodes it when non-empty and otherwise has
    * the logo fetched from logo_webp.
    */
   @DatabaseField
   private String     imagen;
   @DatabaseField
   private String     logo_webp;
   /**
    * Text flag; constructors without a favorite argument set it to N.
    */
   @DatabaseField
   private String     favorite;

   // Secondary data, for the dialogs
   @DatabaseField
   private String     frequency;
   /**
    * Secondary fields are filled only by the full constructor, update_data or their own setters;
    * the shorter constructors leave them empty.
    */
   @DatabaseField
   private String     long_description;
   @DatabaseField
   private String     website;
   @DatabaseField
   private String     facebook;

   // Controll variables
   @DatabaseField
   private int         sorter;
   @DatabaseField
   private int         status;
   @DatabaseField
   private int         last_playback;
   @DatabaseField
   private int         play_count;
   @DatabaseField
   private int         player_type;
   /**
    * last_check and unpublish_once are not constructor arguments; every constructor sets both to
    * 0.
    */
   @DatabaseField
   private int         last_check;
   @DatabaseField
   private int         unpublish_once;

   // Searching data
   @DatabaseField
   private String      search_text;

   /**
    * Passes refreh_now false, so search_text starts empty instead of being computed; ORMLite
    * builds rows through a no-argument constructor.
    */
   public Station()
   {
      this(0, 0, "", "", "", "", "", "", "N", "", "", "", "", 0, 0, 0 , 0, 0, false);
   }
   /**
    * Same result as the next constructor; only the position of status and player_type in the
    * argument list differs.
    */
   public Station(int nid, int status, int player_type, String name, String description, String streaming, String relay, String imagen)
   {
      this(0, nid, name, description, streaming, relay, imagen, "", "N", "", "", "", "", 0, status, 0 , 0, player_type, true);
   }
   public Station(int nid, String name, String description, String streaming, String relay, String imagen, int status, int player_type)
   {
      this(0, nid, name, description, streaming, relay, imagen, "", "N", "", "", "", "", 0, status, 0, 0, player_type, true);
   }
   /**
    * Like the previous constructor, but with an explicit favorite value.
    */
   public Station(int nid, String name, String description, String streaming, String relay, String imagen, String favorite, int status, int player_type)
   {
      this(0, nid, name, description, streaming, relay, imagen, "", favorite,  "", "", "", "", 0, status, 0, 0, player_type, true);
   }
   /**
    * Also takes sorter, last_playback and play_count.
    */
   public Station(int nid, String name, String description, String streaming, String relay, String imagen, String favorite, int sorter, int status, int last_playback, int play_count, int player_type)
   {
      this(0, nid, name, description, streaming, relay, imagen, "", favorite,  "", "", "", "", sorter, status, last_playback , play_count, player_type, true);
   }
   /**
    * Same as the previous constructor plus an explicit id; logo_webp and the secondary text fields
    * stay empty.
    */
   public Station(int id, int nid, String name, String description, String streaming, String relay, String imagen, String favorite, int sorter, int status, int last_playback, int play_count, int player_type)
   {
      this(id, nid, name, description, streaming, relay, imagen, "", favorite, "", "", "", "", sorter, status, last_playback, play_count, player_type, true);
   }
   /**
    * Every other constructor ends here; refreh_now decides whether search_text is computed now or
    * left empty.
    */
   public Station(int id, int nid, String name, String description, String streaming, String relay, String imagen, String logo_webp, String favorite, String frequency, String long_description, String website, String facebook, int sorter, int status, int last_playback, int play_count, int player_type, boolean refreh_now)
   {
      this.id               = id;
      this.nid              = nid;
      this.name             = name;
      this.description      = description;
      this.streaming        = streaming;
      this.relay            = relay;
      this.imagen           = imagen;
      this.logo_webp        = logo_webp;
      this.favorite         = favorite;
      this.frequency        = frequency;
      this.long_description = long_description;
      this.website          = website;
      this.facebook         = facebook;
      this.sorter           = sorter;
      this.status           = status;
      this.last_playback    = last_playback;
      this.play_count       = play_count;
      this.player_type      = player_type;
      this.last_check       = 0;
      this.unpublish_once   = 0;

      if (refreh_now)
         refresh_search_text();
      else
         search_text = "";
   }

   public int getId() {
      return id;
   }
   public void setId(int id) {
      this.id = id;
   }

   public int getNid() {
      return nid;
   }
   public void setNid(int nid) {
      this.nid = nid;
   }

   public String getName() {
      return name;
   }
   /**
    * Recomputes search_text so searches see the new name.
    */
   public void setName(String name) {
      this.name = name;
      refresh_search_text();
   }

   public String getDescription() {
      return description;
   }
   public void setDescription(String description) {
      this.description = description;
      refresh_search_text();
   }

   public String getImagen() {
      return imagen;
   }
   /**
    * LazyBitmapManager stores the downloaded, re-encoded logo here as Base64.
    */
   public void setImagen(String imagen) {
      this.imagen = imagen;
   }

   public String getLogo_webp() {
      return logo_webp;
   }
   public void setLogo_webp(String logo_webp) {
      this.logo_webp = logo_webp;
   }

   public String getStreaming() {
      return streaming;
   }
   public void setStreaming(String streaming) {
      this.streaming = streaming;
   }

   public String getRelay() {
      return relay;
   }
   public void setRelay(String relay) {
      this.relay = relay;
   }

   public String getFavorite() {
      return favorite;
   }
   public void setFavorite(String favorite) {
      this.favorite = favorite;
   }

   public String getFrequency() {
      return frequency;
   }
   public void setFrequency(String frequency) {
      this.frequency = frequency;
   }

   public String getLong_description() {
      return long_description;
   }
   public void setLong_description(String long_description) {
      this.long_description = long_description;
   }

   public String getWebsite() {
      return website;
   }
   public void setWebsite(String website) {
      this.website = website;
   }

   public String getFacebook() {
      return facebook;
   }
   public void setFacebook(String facebook) {
      this.facebook = facebook;
   }

   public int getSorter() {
      return sorter;
   }
   public void setSorter(int sorter) {
      this.sorter = sorter;
   }

   public int getStatus() {
      return status;
   }
   public void setStatus(int status) {
      this.status = status;
   }

   public int getLast_playback() {
      return last_playback;
   }
   public void setLast_playback(int last_playback) {
      this.last_playback = last_playback;
   }

   public int getPlay_count() {
      return play_count;
   }
   public void setPlay_count(int play_count) {
      this.play_count = play_count;
   }

   public int getPlayer_type() {
      return player_type;
   }
   public void setPlayer_type(int player_type) {
      this.player_type = player_type;
   }

   public String getSearch_text() {
      return search_text;
   }
   public int getLast_check() {
      return last_check;
   }
   public void setLast_check(int last_check) {
      this.last_check = last_check;
   }
   /**
    * Overwritten by the next refresh_search_text call.
    */
   public void setSearch_text(String search_text) {
      this.search_text = search_text;
   }

   public int getUnpublish_once() {
      return unpublish_once;
   }
   public void setUnpublish_once(int unpublish_once) {
      this.unpublish_once = unpublish_once;
   }

   /**
    * Replaces the published fields, storing logo_pngs in imagen, and recomputes search_text; id,
    * nid, favorite, sorter and the play counters are left untouched.
    */
   public void update_data(String name, String description, String streaming, String relay, String logo_pngs, String logo_webp, String frequency, String long_description, String website, String facebook, int status, int player_type)
   {
      this.name             = name;
      this.description      = description;
      this.streaming        = streaming;
      this.relay            = relay;
      this.imagen           = logo_pngs;
      this.logo_webp        = logo_webp;
      this.frequency        = frequency;
      this.long_description = long_description;
      this.website          = website;
      this.facebook         = facebook;
      this.status           = status;
      this.player_type      = player_type;
      refresh_search_text();
   }

   /**
    * Called from the constructor, setName, setDescription and update_data, so search_text follows
    * name and description.
    */
   public void refresh_search_text()
   {
      search_text = Misc.normalize_string(name + " " + description);
   }

   public void add_playback()
   {
      play_count++;
      // Stores whole seconds since the epoch, dropping milliseconds: 12,999 ms would give 12.
      last_playback = (int)(System.currentTimeMillis() / 1000);
   }

}
