/*
 * Shows a two-column grid of event shelves loaded page by page from a server list, and opens a
 * detail page when one is tapped. onCreateView builds the refresh listener and a result callback
 * once, and sets that callback as the ChannelService listener. loadShelfPage sends a request for
 * 100 rows starting just after the items already loaded. The callback parses each shelf into a
 * ChannelItem in the shared items list, and totalCount caps later appends. onStop and
 * onDestroyView release the adapter and reset paging, so the next data builds a new adapter.
 */
package com.obtario.tvgo_cht_app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import app.util.DeviceUtils;
import app.util.ListUtils;
import app.adapter.ChannelAdapter;

import app.callback.AbstractResultListener;
import app.callback.OnLoadMoreListener;
import app.data.ApiResponseHandler;
import app.data.ChannelService;
import app.helper.ApiClient;
import app.model.ChannelItem;
import app.network.JsonRequestTask;

import com.google.gson.Gson;
import com.obtario.tvgo_cht_app.R;
import com.obtario.tvgo_cht_app.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventFragment extends Fragment implements ChannelAdapter.ItemClickListener {
  //===
  // member vars.
  //===
  /**
   * data callback of ChannelService
   */
  public AbstractResultListener apiCallback;
  /**
   * total number of shelves reported by the server
   */
  public int totalCount;
  /**
   * UI: toast
   */
  public Toast toast;
  /**
   * UI: item click callback of the adapter
   */
  public ChannelAdapter.ItemClickListener adapterListener;
  /**
   * UI: adapter view
   */
  public ChannelAdapter adapter;
  /**
   * UI: adapter callback that loads the next page
   */
  public OnLoadMoreListener loadMoreListener;
  /**
   * UI: recycler view
   */
  public RecyclerView recyclerView;
  /**
   * UI: adapter refresh view
   */
  public SwipeRefreshLayout swipeRefreshLayout;
  /**
   * UI: SwipeRefreshLayout refresh listener callback
   */
  public SwipeRefreshLayout.OnRefreshListener refreshListener;
  /**
   * UI: adapter empty hint view
   */
  public ImageView emptyView;
  /**
   * UI: adapter data
   */
  public List<ChannelItem> items;
  /**
   * service: data loader
   */
  public ChannelService channelService;

  //===
  // members of App Life Cycle
  //===
  @Override
  public void onStop() {
    super.onStop();

    // With the adapter released and set to null, the next data callback builds a fresh adapter
    // instead of notifying a released one.
    if (adapter != null) {
	    adapter.release();
    }
    resetPaging();
    adapter = null;
  }

  @Override
  public void onResume() {
    super.onResume();

	  // onDestroyView clears adapterListener, so it is restored here before the adapter is next
	  // built with it.
	  adapterListener = this;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

	  // The first load passes false, which resets paging so the request starts at row 1.
	  loadShelfPage(false);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    //get root view
    View view = inflater.inflate(R.layout.fragment_event, container, false);

    //enable in-view user action
    if (isAdded()) {
      // Every activity call is guarded by isAdded because getActivity is cast to MainActivity.
      DeviceUtils.setNormalMode(getActivity());
      ((MainActivity)getActivity()).updateToolbar(false, false, null, 0);
      ((MainActivity)getActivity()).setCircularIcon(R.drawable.icon_event);
      ((MainActivity)getActivity()).showLoadingDialog();
    }

    //prepare ui: recycler view
    recyclerView = (RecyclerView) view.findViewById(R.id.event_recyclerView);

    swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.event_swipeRefreshLayout);

    //prepare ui: list empty view
    emptyView = (ImageView) view.findViewById(R.id.text_no_vod);

    //prepare swipeRefreshLayout to enable refresh
    if (refreshListener == null) {
      // Created once and kept across view re-creations until onDestroyView clears it. A swipe
      // reloads from the first row and drops the appended pages.
      refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
          loadShelfPage(false);
        }
      };
    }
    swipeRefreshLayout.setOnRefreshListener(refreshListener);
    swipeRefreshLayout.setColorSchemeResources(R.color.Swipe1, R.color.Swipe2, R.color.Swipe3);

    adapterListener = this;
    
    //create api call-back for ChannelService
    if(apiCallback == null) {
      // Built once per view. onDestroyView sets it to null so the next onCreateView makes a new
      // one.
      apiCallback = new AbstractResultListener() {
        @Override
        public void onData(int apiType, JSONObject resultObj) {
          // A null result is handled as a failure in the else branch: the dialog is dismissed, a
          // toast is shown and the page is left.
          if (resultObj != null) {

            // items is null after resetPaging, so a non-append load starts a new list. An append
            // adds to the existing list.
            if (items == null) {
              items = new ArrayList<>();
            }
            try {
              JSONObject statusObject = resultObj.getJSONObject("status");
              if(statusObject != null) {
                // A missing or null code becomes "", which fails the match, so no shelves are
                // added.
                String statusCode = statusObject.isNull("code") ? "" : statusObject.optString("code");
                if (statusCode.equals("00000") ) {
                    // Refreshed on every page. A missing numfound gives 0, and then any later
                    // append stops at once because nextStart is at least 1.
                    totalCount = resultObj.isNull("numfound")? 0 : resultObj.optInt("numfound");
                    JSONArray resultArray = resultObj.getJSONArray("results");
                    if(resultArray != null) {
                      for (int i=0; i<resultArray.length(); i++){
                        String imageCode = "";
                        String description ="";
                        // Array entries that are not objects are skipped.
                        JSONObject shelf = resultArray.optJSONObject(i);
                        if (shelf != null) {
                          String title = shelf.isNull("shelfname") ? "" : shelf.optString("shelfname");
                          String code = shelf.isNull("shelfcode") ? "" : shelf.optString("shelfcode");
                          String subtitle = null;
                          JSONArray images = shelf.optJSONArray("images");
                          if(images != null) {
                            // Of the images, the last one whose type is "01" sets imageCode. With
                            // no match it stays "", because imageCode is declared fresh for each
                            // shelf.
                            for (int j=0; j<images.length(); j++) {
                              JSONObject image = (JSONObject)images.get(j);
                              String imageType = image.isNull("imagetype") ? "" : image.optString("imagetype");
                              switch (imageType) {
                                case "01":
                                  imageCode = image.isNull("imagecode") ? "" : image.optString("imagecode");
                                  break;
                              }
                            }
                          }
                          JSONArray despList = shelf.optJSONArray("despList");
                          if(despList != null) {
                            // The description comes from the last entry whose title equals the
                            // given literal, otherwise "".
                            for (int k=0; k < despList.length() ; k++){
                              JSONObject desp = (JSONObject)despList.get(k);
                              String despTitle = desp.isNull("title") ? "" : desp.optString("title");
                              switch (despTitle) {
                                case "\u7c21\u4ecb":
                                  description = desp.isNull("desp") ? "" : desp.optString("desp");
                                  break;
                              }
                            }
                          }
                          // Every item gets type 1 and a null subtitle, results and playRecord.
                          ChannelItem item = new ChannelItem();
                          item.type = 1;
                          item.name = title;
                          item.subName = subtitle;
                          item.imageCode = imageCode;
                          item.code = code;
                          item.results = null;
                          item.description = description;
                          item.playRecord = null;
                          items.add(item);
                        }
                      } //end of for
                    }
                }
              }

            } catch (JSONException e) {
              // A parse error ends parsing at that point. Shelves already added stay in items and
              // are still shown below.
              e.printStackTrace();
            }

            // Non-empty data hides the empty view. An empty or all-invalid first page shows the
            // empty image instead.
            if (items != null && items.size() > 0 ) {
              emptyView.setVisibility(View.GONE);

              //link loaded data to recycler view
              if(adapter == null) {
                if (loadMoreListener == null) {
                  loadMoreListener = new OnLoadMoreListener() {

                    @Override
                    public void onLoadMore(int position) {
                      loadShelfPage(true);
                    }
                  };
                }
                // The adapter keeps the same list object, so appended pages reach it through
                // notifyDataSetChanged in the else branch.
                adapter = new ChannelAdapter(items, adapterListener, loadMoreListener);
                recyclerView.setHasFixedSize(true);
                // Two columns. The setupGrid arguments are passed unchanged.
                recyclerView.setLayoutManager(new GridLayoutManager(EventFragment.this.getContext(), 2));
                ListUtils.setupGrid(2, 8, true, recyclerView);
                recyclerView.setAdapter(adapter);
              } else {
                // After a reset, items is a new list, so the adapter's reference must be replaced
                // before notifying.
                adapter.items = items;
                // notify the adapter's observers that the data changed
                adapter.notifyDataSetChanged();
              }
            } else {
              //show empty page
              emptyView.setVisibility(View.VISIBLE);
            }

            // Reached for both empty and filled data, so the loading dialog and spinner always
            // stop after a non-null result.
            if (EventFragment.this.isAdded()) {
                ((MainActivity) EventFragment.this.getActivity()).dismissLoadingDialog();
            }

            setRefreshing(false);
          } else {
              //alert user about system error
              if (EventFragment.this.isAdded()) {
                  ((MainActivity) EventFragment.this.getActivity()).dismissLoadingDialog();

                  String msg = "EventFragment, onDataReady: [" + apiType + "] exception.";
                  toast = Toast.makeText(EventFragment.this.getContext(), msg, Toast.LENGTH_SHORT);
                  toast.show();
                  // Leaves this page after the error toast.
                  EventFragment.this.getActivity().onBackPressed();
              }
          }
        }

        @Override
        public void onError(int apiType, String message) {
          // Errors keep the current items and only stop the spinner and dialog.
          ListUtils.log("onDataError: ", message);
          setRefreshing(false);
          if (EventFragment.this.isAdded()) {
            ((MainActivity) EventFragment.this.getActivity()).dismissLoadingDialog();
          }
        }

        @Override
        public void onMessage(int apiType, String message) {
          // Null messages are ignored. Only apiType 1 triggers a full reload from row 1.
          if(message == null) return;

          switch (apiType) {

            case 1:
              loadShelfPage(false);
              break;

            default:
              break;
          }
        }
      };
    }

    if(channelService == null) {
      channelService = new ChannelService();
    }
    channelService.listener = apiCallback;

    return view;
  }

  @Override
  public void onItemClick(int action, int position, ChannelItem item, Object extra) {
    if (isAdded()) {
      MainActivity activity = (MainActivity) getActivity();
      FragmentManager fragmentManager = requireFragmentManager();
      Fragment fragment = new EventDetailFragment();
      Bundle bundle = new Bundle();
      String key = EventDetailFragment.dramaObjectKey;
      Gson gson = new Gson();
      // serialize the clicked item (or a JSON null) for the detail page
      String json = gson.toJson(item);
      // The key comes from EventDetailFragment, so the detail page can read the JSON back under
      // the same name.
      bundle.putString(key, json);
      fragment.setArguments(bundle);
      activity.showFragment(fragmentManager, fragment, true, true, false, false, true);
    }
  }

  /**
   * A static entry point that only forwards to the instance method.
   */
  public static void loadShelfPage(EventFragment eventFragment, Boolean append) {
    eventFragment.loadShelfPage(append);
  }

  public final void loadShelfPage(Boolean append) {
    if(append) {
      if (items != null) {
        // Rows are 1-based. For example, with 100 items and totalCount 250, nextStart is 101 and
        // the load goes on. With 250 items, nextStart is 251 and nothing is requested.
        int nextStart = items.size() + 1;
        if (nextStart > totalCount) {
          return;
        }
      }
    } else {
      // A non-append load clears items and totalCount, so start below becomes 1.
      resetPaging();
    }

    // For example, null items give start 1, and 100 loaded items give start 101.
    int start = (items==null)?1:items.size()+1;
    int rows = 100;

    if(channelService  == null) {
      channelService = new ChannelService();
    }

    // A fixed category code sent with every request.
    String categoryCode = "fee93635-6f82-4dd5-8b35-c9e3099e1baa";

    ChannelService service = channelService;
    String accessToken = ApiClient.getAccessToken(service.getContext());
    String deviceType = service.getDeviceType();
    // Without a token no request is sent. The service logs the missing token and is asked for one
    // instead.
    if(accessToken != null) {
      ApiResponseHandler responseHandler = new ApiResponseHandler(service);

      StringBuilder requestParams = new StringBuilder();

      // Builds a form-style query, for example
      // access_token=…&categorycode=…&devicecode=…&start=101&rows=100.
      requestParams.append("access_token=").append(accessToken)
                .append("&").append("categorycode=").append(categoryCode)
                .append("&").append("devicecode=").append(deviceType)
                .append("&").append("start=").append(String.valueOf(start))
                .append("&").append("rows=").append(String.valueOf(rows));
      (new JsonRequestTask(21,responseHandler)).execute("https://service.example/shelfCategory/listShelf", requestParams.toString(), null);
    } else {
      service.logMissingAccessToken("getShelfListOfCertainCategory");
      service.requestAccessToken();
    }

    // Reached whether or not a request was sent, but not when the append check returned early.
    setRefreshing(true);
  }

  /**
   *  释放 paging 参数，以重新读取数据
   */
  public final void resetPaging() {
    // A null items list makes the next start 1 and makes the callback begin a new list.
    totalCount = 0;
    items = null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  public final void setRefreshing(Boolean refresh){
    if (swipeRefreshLayout != null) {
        // Posting queues the change on the layout's message queue instead of changing the spinner
        // within the current call.
        swipeRefreshLayout.post(new RefreshRunnable(this, refresh));
    }
  }

  @Override
  public void onDestroyView() {
    // Clearing apiCallback makes the next onCreateView build a new callback.
    apiCallback = null;

    if( swipeRefreshLayout != null ) {
	    swipeRefreshLayout.setOnRefreshListener(null);
    }
    refreshListener = null;

    if(recyclerView != null) {
      // Detaching the adapter and layout manager lets the recycler view drop its references to
      // them before the adapter is released below.
      recyclerView.setAdapter(null);
      recyclerView.setLayoutManager(null);
    }

    adapterListener = null;

    if (adapter != null) {
	    adapter.clear();
	    adapter.release();
    }
    resetPaging();
    adapter = null;

    if(toast != null) {
      toast.cancel();
    }
    toast = null;
    loadMoreListener = null;

    // The superclass runs last, after all view-bound fields are cleared.
    super.onDestroyView();
  }
}
