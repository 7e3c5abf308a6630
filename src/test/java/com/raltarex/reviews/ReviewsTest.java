/*
 * Robolectric test of the reviews page, opened from the drawer after signing in against
 * StubServer. It flattens the adapter rows into one string to check their order: five-star reviews
 * come in their own section before the lower ratings. It checks that the star images of a rendered
 * row match its rating, and that the vote button starts a view intent for the store page.
 */
package com.raltarex.reviews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// real image decoding: an avatar still being downloaded decodes to null, as on a phone
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReviewsTest {

    @Test
    public void fiveStarReviewsComeFirstEachWithItsStarsAndTheVoteButtonOpensTheStorePage() throws Exception {
        stubserver.StubServer.start();
        Dex_Main main = AppHost.signIn(AppHost.start(null), "ana@example.com").get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view_left)).getMenu().findItem(R.id.nav_reviews));
        AppHost.settle(5);
        ListView list = main.findViewById(R.id.lvReviews);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Review rows are written as rating and user name; every other row is written as its
            // content type, so headers and the description show by name.
            ReviewsHolder row = (ReviewsHolder) list.getAdapter().getItem(i);
            rows.add(row.contentType == ContentType.Content.Review ? row.rating + " " + row.username : row.contentType + "");
        }
        // Expected order: the description, a header, the four five-star reviews, a second header,
        // then the four-star and three-star reviews.
        assertEquals("[Description, Header, 5 Ana M., 5 Mihai P., 5 Elena D., 5 Radu C., Header, 4 Ioana S., 3 Andrei V.]", rows.toString());

        // Position 8 is the three-star review; its card must show star 3 and hide star 4.
        View threeStars = list.getAdapter().getView(8, null, list);
        assertEquals(View.VISIBLE, threeStars.findViewById(R.id.ivReviewsListReviewCardStar3).getVisibility());
        assertEquals(View.GONE, threeStars.findViewById(R.id.ivReviewsListReviewCardStar4).getVisibility());

        // The vote button is found in the first child, the description row, and must start a view
        // intent with the market URI for the app's package.
        list.getChildAt(0).findViewById(R.id.btnReviewsVote).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.raltarex", store.getDataString());
    }
}
