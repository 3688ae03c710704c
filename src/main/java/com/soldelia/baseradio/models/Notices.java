package com.soldelia.baseradio.models;

/**
 * Body of the server's notices answer: {"notices": [...]}.
 */
public class Notices {

   /**
    * Null, not an empty array, until a value is filled in.
    */
   private Notice[] notices;

   public Notice[] getNotices() {
      return notices;
   }

}
