/*
 * Shows the Tidal activation screen and sends activation or change requests for the user given by
 * App.getUsername(). createContentView reads the cached TidalResponse from TidalStatusHolder,
 * derives activeBp, the product lists and the current choice (bp, bpName, bpPrice), builds radio
 * rows for the products and shows the card that matches the cached status. Row clicks rewrite
 * those shared choice fields, and the action buttons open showConfirmDialog, whose positive button
 * calls activateTidal. After an OK answer, activateTidal either shows the initial card or asks
 * loadTidalStatus to fetch the status again, refresh url and activeBp and hand a stage to
 * updateState, which swaps the visible cards and rebuilds the list. buildProductList must run
 * before setupProductListeners, because the handlers are attached to the buttons that
 * buildProductList has just created.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rs.mojsbb.App;
import rs.mojsbb.MainActivity;
import rs.mojsbb.ModalActivity;
import rs.mojsbb.R;
import rs.mojsbb.domain.TidalPostResponse;
import rs.mojsbb.domain.TidalProduct;
import rs.mojsbb.domain.TidalResponse;
import rs.mojsbb.domain.enums.ETidalStatus;
import rs.mojsbb.widget.FontTextView;

public class TidalActivationFragment extends BaseFragment implements RegistryListener{
    private View rootView;
    /**
     * Products shown in the activated-stage list. Once activeBp names a product,
     * resolveSelectedProduct removes that product from this list. Null when the cached response
     * has no products, so code that loops over it needs a non-empty response.
     */
    private List<TidalProduct> tidalProducts;
    /**
     * Full product list as received, active product included. It is never null, and it is only
     * filled in createContentView, because loadTidalStatus refreshes url and activeBp but not the
     * products.
     */
    private List<TidalProduct> initialProducts;
    /**
     * Product whose bp, bpName and bpPrice are copied into the choice fields: first the first
     * product, then the active one, then whatever row the user clicks.
     */
    private TidalProduct selectedProduct;
    /**
     * Radio buttons of the not-active list and of the activated list, kept in the same order as
     * the products they were built from, so a button's index is its product's index. Both lists
     * are recreated on each buildProductList call.
     */
    private List<RadioButton> initialButtons;
    private List<RadioButton> activeButtons;
    /**
     * Address opened by btnLink. It is "" rather than null, and it is replaced by every OK answer
     * from activateTidal and loadTidalStatus.
     */
    private String url;
    /**
     * bp id of the active product, compared case-insensitively with each product's bp. It is null
     * at creation when the cache has none, and "" after a reload.
     */
    private String activeBp;
    /**
     * Current choice. It is shown in the confirm dialog and price texts, and bp is sent by
     * activateTidal. The buttons refuse to confirm while any of the three is null or empty.
     */
    private String bp, bpName, bpPrice;
    /**
     * True only for an active product whose status is included or free_trial and whose
     * canDeactivate value is "true" in any case. Until then it stays false.
     */
    private boolean canDeactivate;

    private Button btnLink, btnBack, btnActivate, btnConfirm, btnClose, btnAction,btnChangeActive;

    private TextView tvDescription, tvEmpty, tvPrice, tvPriceInfo, tvPriceInactive, tvActivePriceInfo, tvBpNameInactive;
    private FontTextView tvBpNameActive;
    private CardView cardNotActivated, cardInitial, cardActive, cardActiveInfo;
    private RadioGroup initialGroup, activeGroup;

    private Call<TidalResponse> tidalCall;
    private Call<TidalPostResponse> postCall;
    private Disposable disposable;
    /**
     * The fragment adds itself to this registry's listeners in createContentView and removes
     * itself in onDestroyView, so it is registered only while its view exists.
     */
    private ListenerRegistry listenerRegistry = ListenerRegistry.getInstance();


    public TidalActivationFragment(){

    }

    public static TidalActivationFragment newInstance() {
        return new TidalActivationFragment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the add in createContentView; without it the registry would keep a fragment
        // whose views are gone.
        listenerRegistry.listeners.remove(this);
        // disposable is set to null after dispose() so a second call does not act on it again.
        if(disposable!=null)
            disposable.dispose();
        disposable = null;
    }

    @Override
    public void b() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {

        rootView = inflater.inflate(R.layout.activation_tidal_app_fragment, container, false);
        // Registration happens with each new view, matching the removal in onDestroyView.
        listenerRegistry.listeners.add(this);


        // card and layouts
        cardNotActivated = rootView.findViewById(R.id.cardNotActivated);
        cardInitial = rootView.findViewById(R.id.cardInitial);
        cardActive = rootView.findViewById(R.id.cardActive);
        CardView cardEmpty = rootView.findViewById(R.id.cardEmpty);
        cardActiveInfo = rootView.findViewById(R.id.cardActiveInfo);
        CardView cardTC = rootView.findViewById(R.id.cardTC);
        tvPriceInfo = rootView.findViewById(R.id.tvPriceInfo);
        tvActivePriceInfo = rootView.findViewById(R.id.tvActivePriceInfo);
        btnAction = rootView.findViewById(R.id.btnAction);

        // not activated
        tvBpNameInactive = rootView.findViewById(R.id.tvBpNameInactive);
        tvPriceInactive = rootView.findViewById(R.id.tvPriceInactive);
        btnLink = rootView.findViewById(R.id.btnLink);
        btnBack = rootView.findViewById(R.id.btnBack);

        // active
        tvDescription = rootView.findViewById(R.id.tvDescription);
        tvEmpty = rootView.findViewById(R.id.tvEmpty);

        // info
        tvPrice = rootView.findViewById(R.id.tvPrice);
        TextView tvInfo = rootView.findViewById(R.id.tvInfo);
        TextView tvTerms = rootView.findViewById(R.id.tvTerms);
        btnActivate = rootView.findViewById(R.id.btnActivate);
        btnConfirm = rootView.findViewById(R.id.btnConfirm);
        btnChangeActive = rootView.findViewById(R.id.btnChangeActive);
        btnClose = rootView.findViewById(R.id.btnClose);

        tvBpNameActive = rootView.findViewById(R.id.tvBpNameActive);


        // data
        TidalResponse response = TidalStatusHolder.getInstance().getResponse();

        // A cached response with no active bp leaves activeBp null here, which
        // resolveSelectedProduct and buildProductList treat as no active product.
        if(response != null && TidalStatusHolder.getInstance().getResponse().getBpActive() != null){
            activeBp =  TidalStatusHolder.getInstance().getResponse().getBpActive();
        }else
            activeBp = null;

        // data for responce
       tidalProducts = new ArrayList();
        // The response's list is copied, so later removals in resolveSelectedProduct do not touch
        // the cached response. A null or empty list makes tidalProducts null instead.
        if(TidalStatusHolder.getInstance().getResponse() != null && TidalStatusHolder.getInstance().getResponse().getTidalProduct() != null && TidalStatusHolder.getInstance().getResponse().getTidalProduct().size() != 0){
            tidalProducts.addAll(TidalStatusHolder.getInstance().getResponse().getTidalProduct());
        }else
            tidalProducts = null;

        // The full product list is copied before resolveSelectedProduct below removes the active
        // product from tidalProducts. STAGE_CHANGE restores tidalProducts from this copy, and the
        // bp-name lookups loop over it, so the active product must stay in it.
        initialProducts = tidalProducts != null ? new ArrayList<>(tidalProducts) : new ArrayList<>();


       url = TidalStatusHolder.getInstance().getResponse() != null && !TextUtils.isEmpty(TidalStatusHolder.getInstance().getResponse().getUrl()) ?  TidalStatusHolder.getInstance().getResponse().getUrl() : "";
       // The first product is the default choice. resolveSelectedProduct may replace it with the
       // active one.
       selectedProduct = tidalProducts == null || tidalProducts.size() == 0 ? null :tidalProducts.get(0);

        if(selectedProduct != null){
            bpPrice = !TextUtils.isEmpty(selectedProduct.getBpPrice()) ? selectedProduct.getBpPrice() : "";
            bp = !TextUtils.isEmpty(selectedProduct.getBp()) ? selectedProduct.getBp() : "";
            bpName = !TextUtils.isEmpty(selectedProduct.getBpName()) ? selectedProduct.getBpName() : "";

            // Example: products [A, B, C] with activeBp matching B's bp leave selectedProduct = B,
            // the choice fields filled from B and tidalProducts = [A, C], while initialProducts
            // keeps all three. It is only called with a non-null tidalProducts, because it loops
            // over it.
            resolveSelectedProduct();
            showInitialPrice(bpName, bpPrice);
            showActivePrice(bpName, bpPrice);
        }else{
            showInitialPrice("", "");
            showActivePrice("", "");
        }

        // radio groups
        initialGroup = rootView.findViewById(R.id.initialGroup);
        activeGroup = rootView.findViewById(R.id.activeGroup);

         // The not-active rows come from the cached response's own list, so they include the
         // active product. Its row is pre-checked, and btnAction gets the change label. Listeners
         // and the action button are wired only after the rows exist.
         buildProductList(STAGE_NOT_ACTIVE);
        // handle selection of products and action button


        setupProductListeners(STAGE_NOT_ACTIVE);
        setupActionButton(STAGE_NOT_ACTIVE);

        // The branches are checked in order. An empty bpActive wins over any status, so such a
        // response always shows the not-activated card. With a null response no card is made
        // visible here.
        if(TidalStatusHolder.getInstance().getResponse() != null && TextUtils.isEmpty(TidalStatusHolder.getInstance().getResponse().getBpActive())  ) {
            // show initial
            cardNotActivated.setVisibility(View.VISIBLE);
            tvBpNameInactive.setText(bpName);
            tvPriceInactive.setText(String.format("%s %s", bpPrice, getString(R.string.app_tidal_per_month)));

            if(TidalStatusHolder.getInstance().getResponse().getTidalProduct() == null || TidalStatusHolder.getInstance().getResponse().getTidalProduct().size() == 0 ){
                showError("13249");
            }

        }else if (TidalStatusHolder.getInstance().getResponse() != null && !TextUtils.isEmpty(TidalStatusHolder.getInstance().getResponse().getTidalStatus()) && TidalStatusHolder.getInstance().getResponse().getTidalStatus().equalsIgnoreCase(ETidalStatus.NOT_ACTIVATED.toString())) {
            // show initial flow
            cardNotActivated.setVisibility(View.VISIBLE);
            tvBpNameInactive.setText(bpName);
            tvPriceInactive.setText(String.format("%s %s", bpPrice, getString(R.string.app_tidal_per_month)));

        }  else if(TidalStatusHolder.getInstance().getResponse() != null && !TextUtils.isEmpty(TidalStatusHolder.getInstance().getResponse().getTidalStatus()) && TidalStatusHolder.getInstance().getResponse().getTidalStatus().equalsIgnoreCase(ETidalStatus.INITIAL.toString())){


            // INITIAL swaps the not-activated card for the initial card and shows the current
            // choice in it.
            cardNotActivated.setVisibility(View.GONE);
            cardInitial.setVisibility(View.VISIBLE);
            tvBpNameInactive.setText(bpName);
            tvPriceInactive.setText(String.format("%s %s", bpPrice, getString(R.string.app_tidal_per_month)));

        }else if (TidalStatusHolder.getInstance().getResponse() != null && !TextUtils.isEmpty(TidalStatusHolder.getInstance().getResponse().getTidalStatus()) && TidalStatusHolder.getInstance().getResponse().getTidalStatus().equalsIgnoreCase(ETidalStatus.ACTIVE.toString())) {
            // show active flow
            cardNotActivated.setVisibility(View.GONE);

            // ACTIVE shows both active cards and builds a second list in activeGroup from
            // tidalProducts. That list lacks the product already removed as active, so the user
            // picks from the other products.
            cardActive.setVisibility(View.VISIBLE);
            cardActiveInfo.setVisibility(View.VISIBLE);

           buildProductList(STAGE_ACTIVATED);
           setupProductListeners(STAGE_ACTIVATED);
           setupActionButton(STAGE_ACTIVATED);

            // if has selected product
            if (selectedProduct != null) {
                String description = !TextUtils.isEmpty(selectedProduct.getDescription()) ? selectedProduct.getDescription() : "";

                // The description, price and canDeactivate are only set for a product whose status
                // is included or free_trial. For other statuses canDeactivate keeps its default
                // false.
                if (selectedProduct.getStatus().equalsIgnoreCase("included") || selectedProduct.getStatus().equalsIgnoreCase("free_trial")) {

                    String price = !TextUtils.isEmpty(selectedProduct.getBpPrice()) ? selectedProduct.getBpPrice() : "";
                    tvDescription.setText(description);
                    tvEmpty.setText("");
                    tvPrice.setText(String.format("%s %s", price, getString(R.string.app_tidal_per_month)));

                    // The canDeactivate text is kept only when it reads "true" in any case. So
                    // "TRUE" gives canDeactivate = true, while "false" or an empty value gives
                    // false.
                    String deactivate = !TextUtils.isEmpty(selectedProduct.getCanDeactivate()) && selectedProduct.getCanDeactivate().equalsIgnoreCase("true") ? selectedProduct.getCanDeactivate() : "";
                    canDeactivate = !TextUtils.isEmpty(deactivate);
                }
            }

            // set up fields - bp name id
            if (initialProducts.size() != 0) {
                // The loop goes over initialProducts because tidalProducts no longer holds the
                // active product. The match on activeBp resets the choice fields to the active
                // product and fills the active card texts.
                for (TidalProduct product : initialProducts) {


                    String description = !TextUtils.isEmpty(product.getDescription()) ? product.getDescription() : "";

                    if (product.getBp().equalsIgnoreCase(activeBp)) {
                        bpName = !TextUtils.isEmpty(product.getBpName()) ? product.getBpName() : "";
                        bp = !TextUtils.isEmpty(product.getBp()) ? product.getBp() : "";
                        bpPrice = !TextUtils.isEmpty(product.getBpPrice()) ? product.getBpPrice() : "";

                         tvBpNameActive.setText(bpName);
                         tvDescription.setText(description);
                         tvPrice.setText(String.format("%s %s", bpPrice, getString(R.string.app_tidal_per_month)));

                    }
                }

            }

        }

        btnLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With an empty url the button does nothing. A later OK answer from the server can
                // supply one.
                if (!TextUtils.isEmpty(url)) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);

                }
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only MainActivity and ModalActivity hosts react: the first replaces the screen
                // with HomeFragment, and the second closes. Other hosts ignore the click.
                if (getActivity() instanceof MainActivity && getActivity() != null) {
                     ((MainActivity) getActivity()).showFragment(HomeFragment.newInstance());
                } else if (getActivity() instanceof ModalActivity && getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

        btnActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With canDeactivate false, no request is sent and only the message snackbar
                // appears.
                if(canDeactivate){
                    if (getActivity() != null) {

                        showConfirmDialog(getActivity(), getString(R.string.app_alert_confirm_title), false, false);
                    }
                }else{
                    Snackbar.make(rootView, getResources().getText(R.string.app_tidal_deactivate_message), Snackbar.LENGTH_LONG).show();
                }
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // All three choice fields must be non-empty. The dialog then sends bp with
                // isChange true, the same as btnChangeActive.
                if (getActivity() != null && !TextUtils.isEmpty(bp) && !TextUtils.isEmpty(bpName) && !TextUtils.isEmpty(bpPrice)) {
                    showConfirmDialog(getActivity(), getString(R.string.app_alert_confirm_title), true, true);
                }

            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getActivity() instanceof MainActivity && getActivity() != null) {
                    ((MainActivity) getActivity()).showFragment(HomeFragment.newInstance());
                } else if (getActivity() instanceof ModalActivity && getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

        return rootView;
    }

    /**
     * The message repeats bpName and bpPrice as the price-description string plus the per-month
     * text. hasUrl chooses whether the positive button sends the current bp with the given change
     * flag or an empty bp id with change false. Only the positive button starts a request.
     */
    private void showConfirmDialog(Activity activity, String title, boolean hasUrl, boolean change){

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(String.format(getResources().getConfiguration().locale,"%s %s", getString(R.string.app_tidal_price_description, bpName, bpPrice), getString(R.string.app_tidal_per_month)));
        builder.setTitle(title);

        String positive = activity.getString(R.string.app_alert_positive);
        String negative = activity.getString(R.string.app_alert_negative);
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The hasUrl false path comes from btnActivate. It sends "" as the bp id, whatever
                // product is selected.
                if(hasUrl)
                 activateTidal(App.getUsername(), bp, change);
                else
                activateTidal(App.getUsername(), "",false);
            }
        });
        builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        // Cancelling, the negative button and dismissing the dialog all close it without a
        // request.
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * The third placeholder gets "", so the text is the description, the per-month text, a period
     * and a trailing space. It is formatted with the configuration's locale and written to the
     * not-active panel.
     */
    private void showInitialPrice(String name, String price){
        tvPriceInfo.setText(String.format(getResources().getConfiguration().locale,"%s %s. %s",
                getString(R.string.app_tidal_price_description, name, price), getString(R.string.app_tidal_per_month), ""));
    }

    /**
     * Same text as showInitialPrice, but written to the active-stage info view.
     */
    private void showActivePrice(String name, String price){
        tvActivePriceInfo.setText(String.format(getResources().getConfiguration().locale,"%s %s. %s",
                getString(R.string.app_tidal_price_description, name, price), getString(R.string.app_tidal_per_month), ""));
    }

    /**
     * Stage keys are compared with equalsIgnoreCase. buildProductList, setupProductListeners and
     * setupActionButton treat any key other than STAGE_ACTIVATED as the not-active list.
     * updateState reacts only to STAGE_INITIAL, STAGE_ACTIVATED and STAGE_CHANGE.
     */
    private static final String STAGE_ACTIVATED = "activated";
    private static final String STAGE_INITIAL = "initial";
    private static final String STAGE_CHANGE = "change";
    private static final String STAGE_NOT_ACTIVE = "not_active";

    /**
     * Called after a successful request to bring the cards in line with the new state. Any other
     * stage value leaves the screen unchanged.
     */
    private void updateState(String stage){
        // Shows the initial card with the choice the user just confirmed, as bpName and bpPrice
        // still hold it.
        if(stage.equalsIgnoreCase(STAGE_INITIAL)){
                cardNotActivated.setVisibility(View.GONE);
                cardInitial.setVisibility(View.VISIBLE);
                tvBpNameInactive.setText(bpName);
                tvPriceInactive.setText(String.format("%s %s", bpPrice, getString(R.string.app_tidal_per_month)));
        } else if(stage.equalsIgnoreCase(STAGE_ACTIVATED)){
            cardNotActivated.setVisibility(View.GONE);
            cardInitial.setVisibility(View.GONE);

            cardActive.setVisibility(View.VISIBLE);
            cardActiveInfo.setVisibility(View.VISIBLE);

            // The reloaded activeBp's product leaves the list and fills the active card, as at creation.
            resolveSelectedProduct();
            // The rows are added to activeGroup without clearing it first, unlike STAGE_CHANGE.
            buildProductList(STAGE_ACTIVATED);
            setupProductListeners(STAGE_ACTIVATED);
            setupActionButton(STAGE_ACTIVATED);

            tvBpNameActive.setText(bpName);
            // selectedProduct must be non-null here: resolveSelectedProduct only sets it from
            // tidalProducts, and at creation it is set when there is at least one product.
            tvDescription.setText(!TextUtils.isEmpty(selectedProduct.getDescription()) ? selectedProduct.getDescription() : "");
            tvPrice.setText(String.format("%s %s", bpPrice, getString(R.string.app_tidal_per_month)));
            updateCanDeactivate();

        }else if(stage.equalsIgnoreCase(STAGE_CHANGE)){
            // The change stage keeps the active cards and rebuilds the list for the reloaded
            // activeBp. It does not touch the not-activated or initial cards.
            cardActive.setVisibility(View.VISIBLE);
            cardActiveInfo.setVisibility(View.VISIBLE);

            // tidalProducts is refilled from the full list before resolving, so the product that
            // was active before the change comes back as a choice. The newly active one is
            // removed. The same list object is kept, so tidalProducts must not be null here.
            tidalProducts.clear();
            tidalProducts.addAll(initialProducts);
            resolveSelectedProduct();
            updateCanDeactivate();

            // Both groups and button lists are emptied, so the rebuild below starts from no rows
            // instead of adding to the old ones.
            initialGroup.removeAllViews();
            activeGroup.removeAllViews();
            initialButtons.clear();
            activeButtons.clear();

            buildProductList(STAGE_ACTIVATED);
            setupProductListeners(STAGE_ACTIVATED);
            setupActionButton(STAGE_ACTIVATED);

            // As at creation, the active card is filled from the full list, because tidalProducts
            // no longer holds the active product.
            if (initialProducts.size() != 0) {
                for (TidalProduct product : initialProducts) {


                    String description = !TextUtils.isEmpty(product.getDescription()) ? product.getDescription() : "";

                    if (product.getBp().equalsIgnoreCase(activeBp)) {
                        bpName = !TextUtils.isEmpty(product.getBpName()) ? product.getBpName() : "";
                        bp = !TextUtils.isEmpty(product.getBp()) ? product.getBp() : "";
                        bpPrice = !TextUtils.isEmpty(product.getBpPrice()) ? product.getBpPrice() : "";

                        tvBpNameActive.setText(bpName);
                        tvDescription.setText(description);
                        tvPrice.setText(String.format("%s %s", bpPrice, getString(R.string.app_tidal_per_month)));

                    }
                }

            }


        }
    }
    /** Sets canDeactivate for the resolved active product, by the same rule as at creation. */
    private void updateCanDeactivate(){
        // Example: status "FREE_TRIAL" with canDeactivate "True" gives true. Status "paid" gives
        // false whatever canDeactivate says, and a null canDeactivate also gives false, since the
        // constant is the receiver of equalsIgnoreCase.
        canDeactivate = (selectedProduct.getStatus().equalsIgnoreCase("included") || selectedProduct.getStatus().equalsIgnoreCase("free_trial")) && "true".equalsIgnoreCase(selectedProduct.getCanDeactivate());
    }

    /**
     * Creates one row per product: a horizontal layout with a radio button and, beside it, the
     * name and the per-month price, plus a divider between rows. Rows go into initialGroup or
     * activeGroup by stage. No rows are built while the fragment has no activity.
     */
    private  void buildProductList(String productListType){
        // Both button lists start empty on every call, so only the list for the stage being built
        // holds buttons afterwards.
        initialButtons = new ArrayList<>();
        activeButtons = new ArrayList<>();
        FragmentActivity activity = getActivity();
        List<TidalProduct> dataList;

        // Not-active rows are built from the cached response's full list, and activated rows from
        // tidalProducts, which excludes the active product.
        if(!productListType.equalsIgnoreCase(STAGE_ACTIVATED)) {
            if(TidalStatusHolder.getInstance().getResponse() != null && TidalStatusHolder.getInstance().getResponse().getTidalProduct() != null && TidalStatusHolder.getInstance().getResponse().getTidalProduct().size() != 0)
            dataList = TidalStatusHolder.getInstance().getResponse().getTidalProduct();
            else
                dataList = null;
        }else
            dataList = tidalProducts;


        if(dataList != null && activity != null){
            boolean set = false;
            LinearLayout linearLayout;
            LinearLayout.LayoutParams params;
            RadioButton rb;
            View item;

            // i is 1-based. It gives each button an id and decides whether a divider follows the
            // row.
            int i = 1;
            for (TidalProduct product : dataList) {
                linearLayout = new LinearLayout(activity);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setLayoutParams(params);
                linearLayout.setPadding((int)getResources().getDimension(R.dimen.margin_normal),(int)getResources().getDimension(R.dimen.margin_normal),(int)getResources().getDimension(R.dimen.margin_normal),(int)getResources().getDimension(R.dimen.margin_normal));


                rb = new RadioButton(activity);
                // Ids run rbAppPro + 1, rbAppPro + 2 and so on in both lists, so the same ids
                // repeat between initialGroup and activeGroup.
                rb.setId(R.id.rbAppPro + i);


                LinearLayout layoutInner = new LinearLayout(activity);
                layoutInner.setOrientation(LinearLayout.VERTICAL);

                TextView tvNameRadio = new FontTextView(activity, R.style.Base_TextAppearance_AppCompat_Caption);
                tvNameRadio.setText(product.getBpName());
                LinearLayout.LayoutParams paramsName = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                paramsName.setMargins((int)getResources().getDimension(R.dimen.margin_normal),0, 0,0);
                tvNameRadio.setLayoutParams(paramsName);

                TextView tvPriceRadio = new FontTextView(activity, R.style.Base_TextAppearance_AppCompat_Caption);
                tvPriceRadio.setText(String.format(getResources().getConfiguration().locale, "%s %s", product.getBpPrice(), getString(R.string.app_tidal_per_month)));
                LinearLayout.LayoutParams paramsPrice = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                paramsPrice.setMargins((int)getResources().getDimension(R.dimen.margin_normal),0, 0,0);

                tvPriceRadio.setLayoutParams(paramsPrice);

                layoutInner.addView(tvNameRadio);
                layoutInner.addView(tvPriceRadio);

                linearLayout.addView(rb);
                linearLayout.addView(layoutInner);

                // divider between items
                item = new View(activity);
                item.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorDivider));
                item.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.dp1)));


                if(!productListType.equalsIgnoreCase(STAGE_ACTIVATED) ) {
                    initialGroup.addView(linearLayout);

                    // A divider follows every row but the last. With three products, i is 1 and 2
                    // for the first two rows, which get dividers, and 3 for the last, which does
                    // not.
                    if (i < dataList.size())
                        initialGroup.addView(item);
                    initialButtons.add(rb);
                }else {
                    activeGroup.addView(linearLayout);

                    if (i < dataList.size())
                        activeGroup.addView(item);
                    activeButtons.add(rb);
                }


                i++;

                // The row whose bp matches activeBp, ignoring case, is pre-checked, and btnAction
                // shows the change label.
                if(product.getBp().equalsIgnoreCase(activeBp)){
                    rb.setChecked(true);
                    set = true;
                    btnAction.setText(R.string.app_tidal_change);
                }
            }

            // With no product matching activeBp, the first row of whichever list was just built is
            // checked. The other list is empty after the reset at the top of this method.
            if(!set) {
                if(initialButtons != null && initialButtons.size() != 0){
                    initialButtons.get(0).setChecked(true);
                }

                if(activeButtons != null && activeButtons.size() != 0){
                    activeButtons.get(0).setChecked(true);
                }
            }
        }
    }
    /**
     * Not-active stage: btnAction confirms with change false. Activated stage: btnChangeActive
     * confirms with change true. Each checks that all three choice fields are non-empty, and shows
     * a snackbar otherwise.
     */
    private void setupActionButton(String productListType){
        if(!productListType.equalsIgnoreCase(STAGE_ACTIVATED)) {

           //inital and action button
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(bp) && !TextUtils.isEmpty(bpName) && !TextUtils.isEmpty(bpPrice)) {
                        showConfirmDialog(getActivity(), getString(R.string.app_alert_confirm_title), true, false);
                    }else
                        Snackbar.make(rootView, "There are no selected inputs..", Snackbar.LENGTH_LONG).show();
                }
            });
        }else{
           // change action button
            btnChangeActive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(bp) && !TextUtils.isEmpty(bpName) && !TextUtils.isEmpty(bpPrice)) {
                        showConfirmDialog(getActivity(), getString(R.string.app_alert_confirm_title), true, true);
                    }else
                        Snackbar.make(rootView, "There are no selected inputs..", Snackbar.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Attaches click handlers to the buttons from the last buildProductList call for the same
     * stage. dataList is chosen the same way as there, so a button's index in its list is its
     * product's index in dataList.
     */
    private void setupProductListeners(String productListType){

        List<TidalProduct> dataList;

        if(!productListType.equalsIgnoreCase(STAGE_ACTIVATED)) {
            if(TidalStatusHolder.getInstance().getResponse() != null && TidalStatusHolder.getInstance().getResponse().getTidalProduct() != null && TidalStatusHolder.getInstance().getResponse().getTidalProduct().size() != 0)
                dataList = TidalStatusHolder.getInstance().getResponse().getTidalProduct();
            else
                dataList = null;
        }else
            dataList = tidalProducts;

        if(dataList != null) {
            if (!productListType.equalsIgnoreCase(STAGE_ACTIVATED)) {

                // buttons
                for(RadioButton button  : initialButtons){
                    // The listener reads the initialButtons field when clicked, not when attached,
                    // so it sees whichever list buildProductList created last.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            button.setChecked(true);
                            for (RadioButton initialButton : initialButtons) {
                                // Each radio button sits inside a LinearLayout rather than
                                // directly in the RadioGroup, and a RadioGroup only links buttons
                                // that are its direct children. So the other buttons are unchecked
                                // by hand, matched by id.
                                if (!(initialButton.getId() == button.getId()))
                                    initialButton.setChecked(false);
                            }
                            // Example: clicking the second row gives indexOf = 1, so
                            // dataList.get(1) becomes the choice, and the bp fields and price text
                            // follow it.
                            selectedProduct = dataList.get(initialButtons.indexOf(button));

                            if (selectedProduct != null) {
                                bpPrice = !TextUtils.isEmpty(selectedProduct.getBpPrice()) ? selectedProduct.getBpPrice() : "";
                                bp = !TextUtils.isEmpty(selectedProduct.getBp()) ? selectedProduct.getBp() : "";
                                bpName = !TextUtils.isEmpty(selectedProduct.getBpName()) ? selectedProduct.getBpName() : "";
                                showInitialPrice(bpName, bpPrice);

                                // Choosing the product that is already active shows the change
                                // label; any other product shows the positive label.
                                if (bp.equalsIgnoreCase(activeBp)) {
                                    btnAction.setText(R.string.app_tidal_change);
                                } else {
                                    btnAction.setText(R.string.app_alert_positive);
                                }
                            }
                        }
                    });
                }
            } else {
                for(RadioButton button : activeButtons){
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            button.setChecked(true);
                            for (RadioButton activeButton : activeButtons) {
                                if (!(activeButton.getId() == button.getId()))
                                    activeButton.setChecked(false);
                            }

                            // The same index mapping against tidalProducts: the second
                            // active-stage row picks tidalProducts.get(1). This list has no active
                            // product, so the choice is always a product other than the active
                            // one.
                            selectedProduct = dataList.get(activeButtons.indexOf(button));

                            if (selectedProduct != null) {
                                bpPrice = !TextUtils.isEmpty(selectedProduct.getBpPrice()) ? selectedProduct.getBpPrice() : "";
                                bp = !TextUtils.isEmpty(selectedProduct.getBp()) ? selectedProduct.getBp() : "";
                                bpName = !TextUtils.isEmpty(selectedProduct.getBpName()) ? selectedProduct.getBpName() : "";
                                showActivePrice(bpName, bpPrice);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Posts the chosen bp id (or "" from btnActivate) for the user under a progress dialog. An OK
     * answer stores the returned url. Without isChange it shows the initial card and reloads the
     * status only when that url is empty; with isChange it always reloads, and the reload ends in
     * STAGE_CHANGE.
     */
    private void activateTidal(String username, String bpId, boolean isChange){

        // The progress dialog uses getContext() and blocks the screen until the request answers or
        // fails.
        ProgressDialog progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.home_progressbar_message), true);

        postCall = App.getApi().activateTidal("TME", username, bpId);
        postCall.enqueue(new Callback<TidalPostResponse>() {
            @Override
            public void onResponse(Call<TidalPostResponse> call, Response<TidalPostResponse> response) {
                // The dialog is dismissed before the isAdded check, so it closes even when the
                // answer is then dropped.
                progressDialog.dismiss();
                // An answer that comes after the user left the screen is dropped, as in loadTidalStatus.
                if (!isAdded())
                    return;

                if (response.isSuccessful()) {
                    TidalPostResponse apiResponse = response.body();

                    // Only a status of "OK", in any case, counts as success. A null body, a null
                    // status or any other status shows the activation error.
                    if (apiResponse != null && apiResponse.getStatus() != null && apiResponse.getStatus().equalsIgnoreCase("OK")) {


                        url = !TextUtils.isEmpty(apiResponse.getUrl()) ? apiResponse.getUrl() : "";

                        // url cannot be null here, so its test reduces to an empty url. A
                        // non-empty url stops the reload, and the screen stays on the initial
                        // card.
                        if(!isChange){
                            updateState(STAGE_INITIAL);
                                if (url == null || url.equalsIgnoreCase("")) {
                                    loadTidalStatus(isChange);

                                }
                        }else{
                            loadTidalStatus(isChange);
                        }


                    } else {

                        ErrorSnackbar.show(rootView, R.string.error_internet_activate_tidal);

                    }

                    // The event is logged for every HTTP-successful answer, whether or not its
                    // status is OK.
                    App.logEvent("Aktivacija Tidal", null);
                }else{
                    ErrorSnackbar.show(rootView, R.string.app_error_went_wrong);
                }

            }

            @Override
            public void onFailure(Call<TidalPostResponse> call, Throwable t) {

                progressDialog.dismiss();
                // On failure the error is shown only when call.isCanceled() is false.
                if (!call.isCanceled()) {
                    ErrorSnackbar.show(rootView, t);
                }
            }
        });

    }

    /**
     * Fetches the user's current status and, when it is OK, stores url and activeBp, then calls
     * updateState. Without isChange the stage follows the returned status; with isChange it is
     * always STAGE_CHANGE. progressView is shown until an answer is handled.
     */
    private void loadTidalStatus(boolean isChange){
        progressView.setVisibility(View.VISIBLE);
        // Only url and activeBp are taken from this answer. The product lists are not refreshed
        // from it.
        tidalCall = App.getApi().getTidalStatus("TME", App.getUsername());
        tidalCall.enqueue(new Callback<TidalResponse>() {
            @Override
            public void onResponse(Call<TidalResponse> call, Response<TidalResponse> response) {

                // The response is handled only when isAdded() is true and call.isCanceled() is false. Otherwise
                // progressView is left as it is.
                if(isAdded() && !call.isCanceled()){
                    progressView.setVisibility(View.GONE);
                    if (response.isSuccessful() && response.body() != null) {
                        TidalResponse tidalResponse = response.body();
                        // A successful body whose status is not OK hides the progress view and
                        // shows nothing else.
                        if (tidalResponse.getStatus() != null && tidalResponse.getStatus().equalsIgnoreCase("OK")) {
                            url = !TextUtils.isEmpty(tidalResponse.getUrl()) ? tidalResponse.getUrl() : "";
                            // Unlike the initial read in createContentView, a missing active bp becomes ""
                            // here, not null. Both mean "no active product" to resolveSelectedProduct.
                            activeBp = !TextUtils.isEmpty(tidalResponse.getBpActive()) ? tidalResponse.getBpActive() : "";



                            // Without isChange, INITIAL and ACTIVE pick their stage. Any other
                            // status leaves the screen as it is.
                            if(!isChange) {
                                // An empty status returns with the progress view already hidden
                                // and activeBp already updated.
                                if(TextUtils.isEmpty(tidalResponse.getTidalStatus())){
                                    return;
                                }else if (tidalResponse.getTidalStatus().equalsIgnoreCase(ETidalStatus.INITIAL.toString()))
                                    updateState(STAGE_INITIAL);
                                else if (tidalResponse.getTidalStatus().equalsIgnoreCase(ETidalStatus.ACTIVE.toString())) {
                                    updateState(STAGE_ACTIVATED);
                                }
                            }else{
                                // The change flow rebuilds the lists whatever status comes back,
                                // relying on the new activeBp.
                                updateState(STAGE_CHANGE);
                            }
                        }
                    } else{
                        // Shown for an HTTP error or an empty body, but only while the fragment is
                        // added and the call was not cancelled.
                        showLoadError();
                    }
                }
            }

            @Override
            public void onFailure(Call<TidalResponse> call, Throwable t) {

                // The stack trace is printed even when the fragment is gone or the call was
                // cancelled. Only the UI work depends on those checks.
                t.printStackTrace();

                if(isAdded() && !call.isCanceled()){
                    progressView.setVisibility(View.GONE);
                    showLoadError();
                }
            }
        });
    }

    /**
     * Sets the choice fields and selectedProduct to the product whose bp matches activeBp,
     * ignoring case. With several matches the last one wins. It then removes selectedProduct from
     * tidalProducts, so the active product is not offered again. With a null or empty activeBp
     * nothing changes.
     */
    private void resolveSelectedProduct(){

    for(TidalProduct product : tidalProducts){
        // Each product's bp is the receiver of equalsIgnoreCase, so every product in tidalProducts
        // needs a non-null bp here.
        if(activeBp!=null && !TextUtils.isEmpty(activeBp) && product.getBp().equalsIgnoreCase(activeBp)){
            selectedProduct = product;
            bpPrice = !TextUtils.isEmpty(selectedProduct.getBpPrice()) ? selectedProduct.getBpPrice() : "";
            bp = !TextUtils.isEmpty(selectedProduct.getBp()) ? selectedProduct.getBp() : "";
            bpName = !TextUtils.isEmpty(selectedProduct.getBpName()) ? selectedProduct.getBpName() : "";

        }
    }

    // The removal runs whenever activeBp is non-empty, on whatever selectedProduct then holds,
    // even when no product matched in the loop. Example: at creation with products [A, B] and no
    // match, A is still selectedProduct and leaves the list.
    if(activeBp!=null && !TextUtils.isEmpty(activeBp)){
        tidalProducts.remove(selectedProduct);
    }

    }
}
