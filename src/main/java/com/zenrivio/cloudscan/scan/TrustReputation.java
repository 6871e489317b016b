/*
 * Holds the trust side of a package's reputation, namely its rating info and a list of risky URLs
 * with their ratings. It maps the rating type to a risk level and renders all of it as multi-line
 * text.
 */
package com.zenrivio.cloudscan.scan;

import java.util.List;

public class TrustReputation extends BaseReputation{
   public List<RatingURL> riskyUrls;
   public MalwareName ratingInfo;
   
   public TrustReputation(String packageName) {
      pkgName = packageName;
   }
   
   public int getRiskLevel() {
      // With no rating info the level is 1. Types 3, 8, 11 and 12 give 3, type 9 gives 1, and any
      // other type keeps the default of 4.
      int trustLevel = 4;
      if (ratingInfo != null) {
         switch (ratingInfo.type) { 
         case 3:
         case 8:
         case 11:
         case 12:
            trustLevel = 3;
            break;
         case 9:
            trustLevel = 1;
            break;
         default:
            break;
         }   
      } else {
         trustLevel = 1;
      }
      return trustLevel;
   }
   
   @Override
   public String toString() {
      String str = "====Trust Reputation\n";
      str += super.toString();
      if (ratingInfo != null) {
         str += ratingInfo.toString();
      }
      if (riskyUrls != null) {
         str += "==riskyURL: \n";
         for(RatingURL url : riskyUrls) {
            str += "url.name = " + url.name + "\n";
            str += "url.rating = "+ url.rating + "\n";
         }
      }
      return str;
   }

}
