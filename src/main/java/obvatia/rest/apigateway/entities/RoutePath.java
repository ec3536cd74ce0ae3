package obvatia.rest.apigateway.entities;

public class RoutePath {

    /**
     * The private constructor blocks instantiation, since the class only carries static members.
     */
    private RoutePath() {
    }
    /**
     * Private, so it is reached only through getAllPathsRoute.
     */
    private static final String ALL_PATHS = "/**";

    public static final String SERVER_PATH = "/gateway";

    public static final String CUSTOMERS = "/customers";

    public static final String DELIVERYPOINTS = "/deliveryPoints";

    public static final String ROUTECONTROLS = "/routeControls";

    public static final String AUTHENTICATE = "/authentication/authenticate";

    public static final String REFRESH_TOKEN = "/authentication/refresh";

    /**
     * Already carries the SERVER_PATH prefix, like the next three constants.
     */
    public static final String MODULES = "/gateway/modules";

    public static final String CONFIGURATION = "/gateway/configuration";

    public static final String USERS = "/gateway/systemUsers/gatewayUsers";

    public static final String SESSION_WORKSTATION = "/gateway/workstation";

    public static final String TEST = "/monitoring/webServerStatus";

    public static final String WEARERS = "/wearers";

    public static final String DEPARTMENTS = "/departments";

    public static final String DISTRIBUTION_POINTS = "/distributionPoints";

    public static final String COST_CENTERS = "/costCenters";

    public static final String LOCKERS = "/lockers";

    public static final String GARMENTS = "/garments";

    public static final String AUTOMATED_ROUTE_DOCUMENTS = "/automatedRouteDocuments";

    public static final String PURCHASE_ORDERS = "/purchaseOrders";

    public static final String SALES_NOTES = "/salesNotes";

    public static final String CREDIT_CARD_PORTALS = "/creditCardPortals";

    public static final String FULL_PAYMENTS_ON_DELIVERY = "/fullPaymentsOnDelivery";

    public static final String SYSTEM_USERS = "/systemUsers";

    public static final String USER_GROUPS = "/userGroups";

    public static final String EMPLOYEES = "/employees";

    public static final String DISTRICTS = "/districts";

    public static final String PLANTS = "/plants";

    public static final String PRODUCTS = "/products";

    public static final String TURNOVER_GROUPS = "/turnoverGroups";

    public static final String SIZES = "/sizes";

    public static final String FINISHING_METHODS = "/finishingMethods";

    public static final String ROUTE_STOPS = "/routeStops";

    public static final String CONTACTS = "/contacts";

    public static final String SURVEYS = "/surveys";

    public static final String NONBUSINESSDAYS = "/nonBusinessDays";
 
    public static final String PRODUCT_LISTS_PER_CUSTOMER = "/productListsPerCustomer";

    public static final String GENERAL_PRICE_LISTS = "/generalPriceLists";

    public static final String PRICE_LISTS_PER_CUSTOMER = "/priceListsPerCustomer";

    public static final String CUSTOMER_SPECIAL_CHARGE = "/customerSpecialCharges";

    public static final String INWATEC = "/inwatec";
 
    public static final String SCANS = "/scans";

    public static final String STOCKROOMS = "/stockrooms";

    public static final String PRICE_APPROVAL = "/priceApproval";
    public static final String START_MY_DAY = "/startMyDay";
    public static final String FLEX_FIELD_TEMPLATES = "/flexFieldTemplates";
    public static final String FLEX_FIELD_DATA = "/flexFieldData";
    public static final String PRINT_REPORT = "/printReport";

    /**
     * Plain concatenation with no separator handling, so originalRoute must start with "/". For
     * example, "/wearers" becomes "/gateway/wearers", and a null argument gives "/gatewaynull".
     */
    public static String getServerRoute(String originalRoute) {
        return SERVER_PATH + originalRoute;
    }

    public static String getAllPathsRoute(String originalRoute){
        return originalRoute + ALL_PATHS;
    }
}
