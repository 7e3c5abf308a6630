/*
 * Key names for the two fields of each watched-video map.
 */
package com.torrazo.models.blog_videos;

public class BlogVideosJson {

  public static final String videoIndex = "videoIndex";
  public static final String groupId = "groupId";

}
