package expo.modules.nativepushprovisioning

const val COMPONENT_NAME = "PushProvisionAndroid"
const val DATA_CHANGED_EVENT = "dataChanged"
/**
 * Request codes must stay distinct so activity results can be told apart.
 */
const val REQUEST_CODE_PUSH_TOKENIZE = 1
const val REQUEST_CODE_CREATE_WALLET = 2
const val REQUEST_CODE_DELETE_TOKEN = 3
const val REQUEST_CODE_SELECT_TOKEN = 4
const val REQUEST_CODE_TOKENIZE = 5
const val REQUEST_CODE_SET_DEFAULT_NFC_APP = 6
/**
 * Fully qualified service class name; it must match exactly.
 */
const val GOOGLE_PAY_TP_HCE_SERVICE = "com.google.android.gms.tapandpay.hce.service.TpHceService"
