package com.soldelia.baseradio.models;

/**
 * Body of the server's current song answer: {"name": "..."}; empty when the station has none.
 */
public class SongName {

   /**
    * The "" default lets callers test for an empty name instead of null when none was filled in.
    */
   private String name = "";

   public String getName() {
      return name;
   }

}
