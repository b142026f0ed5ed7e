/*
 * Builds a downloads screen of four sections: photos, videos, quotes and facts. Each section is a
 * RecyclerView with an adapter and a loader object that takes that adapter, a folder path from
 * shared preferences, the shared SwipeRefreshLayout and the section's empty view. onCreateView
 * looks up the views, setupAdapters attaches the adapters and builds the loaders, and then tap
 * handlers are added. onResume and every pull-to-refresh call startDownloads, which builds four
 * fresh loaders and starts them. A tap on a tile opens a fullscreen viewer with a referrer tag and
 * the position, or the full list at the tenth tile. A static weak reference exposes the current
 * instance, and the set*ButtonVisible methods toggle each section's view-all button from an item
 * count.
 */
package com.obvalix.statusdownloader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvalix.statusmaster.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DownloadsFragment extends Fragment {

    /**
     * Set in setupAdapters, so it stays null until the first onCreateView and then points at the
     * latest fragment whose view was created. The weak reference does not keep the fragment alive.
     */
    private static WeakReference instance;
    /**
     * Valid between onAttach and onDetach; startDownloads and the tap handlers read preferences
     * and build Intents through it.
     */
    private Context context;
    private Button viewAllPhotosButton;
    private Button viewAllVideosButton;
    private Button viewAllQuotesButton;
    private Button viewAllFactsButton;
    private NestedScrollView mainScroll;
    private NestedScrollView emptyPhotosScroll;
    private NestedScrollView emptyVideosScroll;
    private NestedScrollView emptyQuotesScroll;
    private NestedScrollView emptyFactsScroll;
    private RecyclerView photosRecycler;
    private RecyclerView videosRecycler;
    private RecyclerView quotesRecycler;
    private RecyclerView factsRecycler;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Backing lists handed to the adapters. This class only passes them to constructors and never
     * adds to them itself.
     */
    private final ArrayList photosList = new ArrayList();
    private final ArrayList videosList = new ArrayList();
    private final ArrayList quotesList = new ArrayList();
    private final ArrayList factsList = new ArrayList();
    private PhotoAdapter photosAdapter;
    private VideoAdapter videosAdapter;
    private PhotoAdapter quotesAdapter;
    private PhotoAdapter factsAdapter;
    /**
     * photosLoader holds a QuoteScanTask fed the photos adapter. Each loader field is matched to
     * its section by the adapter and empty view it receives, and all four are replaced on every
     * startDownloads.
     */
    private QuoteScanTask photosLoader = null;
    private VideoFileLoader videosLoader = null;
    private FactScanTask quotesLoader = null;
    private MediaScanThread factsLoader = null;

    private void openDownloadedFacts(View view) {
        Intent intent = new Intent(context, DownloadedFacts.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    public static WeakReference getInstance() {
        return instance;
    }

    /**
     * Must run after every view field is assigned in onCreateView, since it dereferences the
     * buttons, recyclers and scroll views. requireActivity throws IllegalStateException if the
     * fragment is not attached.
     */
    private void setupAdapters() {
        instance = new WeakReference<>(this);
        // Only the photos and videos view-all buttons start hidden here. The quotes and facts
        // buttons keep their layout visibility until their setter is called.
        this.viewAllPhotosButton.setVisibility(View.GONE);
        this.viewAllVideosButton.setVisibility(View.GONE);
        this.photosAdapter = new PhotoAdapter(requireActivity(), "DownloadsFragment", this.photosList, null, this.emptyPhotosScroll);
        this.videosAdapter = new VideoAdapter(requireActivity(), "DownloadsFragment", this.videosList, null, this.emptyVideosScroll);
        this.quotesAdapter = new PhotoAdapter(requireActivity(), "DownloadsFragment", this.quotesList, null, this.emptyQuotesScroll);
        this.factsAdapter = new PhotoAdapter(requireActivity(), "DownloadsFragment", this.factsList, null, this.emptyFactsScroll);
        // Up to 20 off-screen rows per section are kept bound before being handed back for
        // recycling.
        this.photosRecycler.setItemViewCacheSize(20);
        this.photosRecycler.setDrawingCacheEnabled(true);
        this.photosRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        this.videosRecycler.setItemViewCacheSize(20);
        this.videosRecycler.setDrawingCacheEnabled(true);
        this.videosRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        this.quotesRecycler.setItemViewCacheSize(20);
        this.quotesRecycler.setDrawingCacheEnabled(true);
        this.quotesRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        this.factsRecycler.setItemViewCacheSize(20);
        this.factsRecycler.setDrawingCacheEnabled(true);
        this.factsRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        this.photosRecycler.setAdapter(this.photosAdapter);
        this.videosRecycler.setAdapter(this.videosAdapter);
        this.quotesRecycler.setAdapter(this.quotesAdapter);
        this.factsRecycler.setAdapter(this.factsAdapter);
        // Nested scrolling is turned off in every list, so the outer NestedScrollView does the
        // vertical scrolling for the whole page.
        ViewCompat.setNestedScrollingEnabled(this.photosRecycler, false);
        ViewCompat.setNestedScrollingEnabled(this.videosRecycler, false);
        ViewCompat.setNestedScrollingEnabled(this.quotesRecycler, false);
        ViewCompat.setNestedScrollingEnabled(this.factsRecycler, false);
        ((MainActivity) MainActivity.getActivityRef().get()).attachScrollListener(null, this.mainScroll);
        // These loaders are only constructed, not started; onResume runs startDownloads, which
        // builds and starts new ones. Photos and videos both read sp_download_path, while quotes
        // and facts read their own keys. An unset key yields an empty path.
        this.photosLoader = new QuoteScanTask(requireActivity(), this.photosAdapter, MyUtility.getPrefs(this.context).getString("sp_download_path", ""), this.swipeRefresh, this.emptyPhotosScroll, 10);
        this.videosLoader = new VideoFileLoader(requireActivity(), this.videosAdapter, MyUtility.getPrefs(this.context).getString("sp_download_path", ""), this.swipeRefresh, this.emptyVideosScroll, 10);
        this.quotesLoader = new FactScanTask(requireActivity(), this.quotesAdapter, MyUtility.getPrefs(this.context).getString("sp_download_quotes_path", ""), this.swipeRefresh, this.emptyQuotesScroll, 10);
        this.factsLoader = new MediaScanThread(requireActivity(), this.factsAdapter, MyUtility.getPrefs(this.context).getString("sp_download_facts_path", ""), this.swipeRefresh, this.emptyFactsScroll, 10);
    }

    private void openDownloadedPhotos(View view) {
        Intent intent = new Intent(context, DownloadedPhotos.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    private void openDownloadedVideos(View view) {
        Intent intent = new Intent(context, DownloadedVideos.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    private void openDownloadedQuotes(View view) {
        Intent intent = new Intent(context, DownloadedQuotes.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the host Context for later Intent and preference use; onDetach sets it back to
        // null.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.downloads_fragment, container, false);
        this.viewAllPhotosButton = view.findViewById(R.id.buttonViewAllPhotos);
        this.viewAllVideosButton = view.findViewById(R.id.buttonViewAllVideos);
        this.viewAllQuotesButton = view.findViewById(R.id.buttonViewAllQuotes);
        this.viewAllFactsButton = view.findViewById(R.id.buttonViewAllFacts);
        this.mainScroll = view.findViewById(R.id.nestedScrollView);
        this.emptyPhotosScroll = view.findViewById(R.id.nestedScrollViewEmptyPhotos);
        this.emptyVideosScroll = view.findViewById(R.id.nestedScrollViewEmptyVideos);
        this.emptyQuotesScroll = view.findViewById(R.id.nestedScrollViewEmptyQuotes);
        this.emptyFactsScroll = view.findViewById(R.id.nestedScrollViewEmptyFacts);
        this.photosRecycler = view.findViewById(R.id.recyclerViewPhotos);
        this.videosRecycler = view.findViewById(R.id.recyclerViewVideos);
        this.quotesRecycler = view.findViewById(R.id.recyclerViewQuotes);
        this.factsRecycler = view.findViewById(R.id.recyclerViewFacts);
        this.swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
        // setupAdapters needs every view looked up above, so this call must stay below them.
        setupAdapters();
        // Pull-to-refresh rebuilds and restarts all four loaders, not only the section in view.
        this.swipeRefresh.setOnRefreshListener(this::startDownloads);
        // Each section gets the same tap pattern. Positions 0 to 8 open a fullscreen viewer with a
        // referrer string naming the section and the tapped position, and position 9 opens the
        // section's full list.
        this.photosRecycler.addOnItemTouchListener(new RecyclerItemTouchListener(this.context, this.photosRecycler, new RecyclerItemTouchListener.TouchCallback() {

            @Override
            public void onItemClick(View view, int position) {
                Intent intent;
                // The tenth tile opens the full list instead of a single item
                if (position == 9) {
                    intent = new Intent(DownloadsFragment.this.context, DownloadedPhotos.class);
                } else {
                    intent = new Intent(DownloadsFragment.this.context, PhotoFullscreen.class);
                    Bundle bundle = new Bundle();
                    // The referrer and pos extras are the only data passed; the viewer gets no
                    // file path from here.
                    bundle.putString("referrer", "DownloadsFragmentPhotos");
                    bundle.putInt("pos", position);
                    intent.putExtras(bundle);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                DownloadsFragment.this.startActivity(intent);
            }

            // Long presses are ignored in every section.
            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        this.videosRecycler.addOnItemTouchListener(new RecyclerItemTouchListener(this.context, this.videosRecycler, new RecyclerItemTouchListener.TouchCallback() {

            @Override
            public void onItemClick(View view, int position) {
                Intent intent;
                if (position == 9) {
                    intent = new Intent(DownloadsFragment.this.context, DownloadedVideos.class);
                } else {
                    // Only the videos section opens VideoFullscreen. The photos, quotes and facts
                    // sections all open PhotoFullscreen and differ only in the referrer value.
                    intent = new Intent(DownloadsFragment.this.context, VideoFullscreen.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("referrer", "DownloadsFragmentVideos");
                    bundle.putInt("pos", position);
                    intent.putExtras(bundle);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                DownloadsFragment.this.startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        this.quotesRecycler.addOnItemTouchListener(new RecyclerItemTouchListener(this.context, this.quotesRecycler, new RecyclerItemTouchListener.TouchCallback() {

            @Override
            public void onItemClick(View view, int position) {
                Intent intent;
                if (position == 9) {
                    intent = new Intent(DownloadsFragment.this.context, DownloadedQuotes.class);
                } else {
                    intent = new Intent(DownloadsFragment.this.context, PhotoFullscreen.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("referrer", "DownloadsFragmentQuotes");
                    bundle.putInt("pos", position);
                    intent.putExtras(bundle);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                DownloadsFragment.this.startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        this.factsRecycler.addOnItemTouchListener(new RecyclerItemTouchListener(this.context, this.factsRecycler, new RecyclerItemTouchListener.TouchCallback() {

            @Override
            public void onItemClick(View view, int position) {
                Intent intent;
                if (position == 9) {
                    intent = new Intent(DownloadsFragment.this.context, DownloadedFacts.class);
                } else {
                    intent = new Intent(DownloadsFragment.this.context, PhotoFullscreen.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("referrer", "DownloadsFragmentFacts");
                    bundle.putInt("pos", position);
                    intent.putExtras(bundle);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                DownloadsFragment.this.startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        // The four view-all buttons open the same list screens as a tap on the tenth tile of their
        // section.
        this.viewAllPhotosButton.setOnClickListener(view1 -> openDownloadedPhotos(view1));
        this.viewAllVideosButton.setOnClickListener(view1 -> openDownloadedVideos(view1));
        this.viewAllQuotesButton.setOnClickListener(view1 -> openDownloadedQuotes(view1));
        this.viewAllFactsButton.setOnClickListener(view1 -> openDownloadedFacts(view1));
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the stored Context so the fragment no longer refers to the detached host.
        this.context = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Every menu item is removed, so while this fragment takes part in the options menu it
        // shows none. startDownloads turns that participation on through setHasOptionsMenu(true).
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume rebuilds and starts all four loaders, so any paths changed in preferences in
        // the meantime are read again.
        startDownloads();
    }

    /**
     * An item count of 0 hides the facts view-all button with GONE, so it takes no space. Any
     * other count, negative included, shows it. The other three setters follow the same rule for
     * their own buttons.
     */
    void setFactsButtonVisible(int itemCount) {
        int visibility;
        if (itemCount == 0) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }
        this.viewAllFactsButton.setVisibility(visibility);
    }

    void setPhotosButtonVisible(int itemCount) {
        int visibility;
        if (itemCount == 0) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }
        this.viewAllPhotosButton.setVisibility(visibility);
    }

    void setQuotesButtonVisible(int itemCount) {
        int visibility;
        if (itemCount == 0) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }
        this.viewAllQuotesButton.setVisibility(visibility);
    }

    void setVideosButtonVisible(int itemCount) {
        int visibility;
        if (itemCount == 0) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }
        this.viewAllVideosButton.setVisibility(visibility);
    }

    /**
     * Each call reads the three path preferences again and starts four newly built loaders,
     * replacing the previous references. It needs the fragment attached, because requireActivity
     * throws IllegalStateException otherwise.
     */
    public void startDownloads() {
        setHasOptionsMenu(true);
        this.photosLoader = new QuoteScanTask(requireActivity(), this.photosAdapter, MyUtility.getPrefs(this.context).getString("sp_download_path", ""), this.swipeRefresh, this.emptyPhotosScroll, 10);
        this.photosLoader.start();
        this.videosLoader = new VideoFileLoader(requireActivity(), this.videosAdapter, MyUtility.getPrefs(this.context).getString("sp_download_path", ""), this.swipeRefresh, this.emptyVideosScroll, 10);
        this.videosLoader.start();
        this.quotesLoader = new FactScanTask(requireActivity(), this.quotesAdapter, MyUtility.getPrefs(this.context).getString("sp_download_quotes_path", ""), this.swipeRefresh, this.emptyQuotesScroll, 10);
        this.quotesLoader.start();
        this.factsLoader = new MediaScanThread(requireActivity(), this.factsAdapter, MyUtility.getPrefs(this.context).getString("sp_download_facts_path", ""), this.swipeRefresh, this.emptyFactsScroll, 10);
        this.factsLoader.start();
    }

    /**
     * Maps a section name to its RecyclerView and jumps it to the first row without animation.
     * Names are case-sensitive, any other name does nothing, and a null name throws
     * NullPointerException from the string switch.
     */
    void scrollSectionToTop(String section) {
        RecyclerView target;
        switch (section) {
            case "Facts":
                target = this.factsRecycler;
                break;
            case "Photos":
                target = this.photosRecycler;
                break;
            case "Quotes":
                target = this.quotesRecycler;
                break;
            case "Videos":
                target = this.videosRecycler;
                break;
            default:
                return;
        }
        target.scrollToPosition(0);
    }
}
