package app.lanlalix.android
import androidx.compose.runtime.Composable
import org.json.JSONObject
@Composable fun SpotContributionSection(model: LanlaLixModel, spot: JSONObject, open: (String, JSONObject) -> Unit) {}
@Composable fun DetailAdvertisement(model: LanlaLixModel, open: (String, JSONObject) -> Unit) {}
@Composable fun SpotRow(model: LanlaLixModel, spot: JSONObject, onClick: () -> Unit) {}
