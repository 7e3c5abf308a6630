package com.raltarex.blog;

import android.content.Context;

import com.selnerix.Debug;
import com.raltarex.RemoteConfigOrFileAsset;
import com.raltarex.app.ICommunicationWithFragments;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the website links from the remote config value DEX_WEBSITE_LINKS_CONFIG, or from the asset
 * remote_config_websitelinks.json when that value is empty or not a JSON object:
 * {"links":[{"word":s,"text":s,"articleLink":s,"imagelink":s}, ...]}.
 */
public class WebsiteLink {

    /**
     * Never null: a configuration that cannot be read gives an empty list. The list keeps the
     * order of the configuration. iCommunicationWithFragments may be null.
     */
    public List<WebsiteLinkDto> getWebsiteLinksList(Context context, ICommunicationWithFragments iCommunicationWithFragments) {
        List<WebsiteLinkDto> websiteLinks = new ArrayList<>();
        try {
            String json = RemoteConfigOrFileAsset.getJsonFromRemoteOrFallbackFile(context, "DEX_WEBSITE_LINKS_CONFIG", "remote_config_websitelinks.json");
            JSONArray jsonLinks = new JSONObject(json).getJSONArray("links");
            for (int i = 0; i < jsonLinks.length(); i++) {
                JSONObject jsonLink = jsonLinks.getJSONObject(i);
                WebsiteLinkDto websiteLinkDto = new WebsiteLinkDto();
                websiteLinkDto.word = jsonLink.getString("word");
                websiteLinkDto.text = jsonLink.getString("text");
                websiteLinkDto.articleLink = jsonLink.getString("articleLink");
                websiteLinkDto.imagelink = jsonLink.optString("imagelink");
                websiteLinks.add(websiteLinkDto);
            }
        } catch (Exception ex) {
            Debug.ex(ex);
            websiteLinks.clear();
        }
        return websiteLinks;
    }
}
