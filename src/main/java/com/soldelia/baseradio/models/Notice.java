package com.soldelia.baseradio.models;

/**
 * One app notice: its text and the link that "see more" opens.
 */
public class Notice {

   private String notice;
   private String link;

   public String getNotice() {
      return notice;
   }

   /**
    * No default is set, so this is null unless a value was filled in.
    */
   public String getLink() {
      return link;
   }

}
