// The dictionaries read by the dictionary widgets (GWT's i18n Dictionary): key -> translated value.
var ERROR_CATEGORY = {
  BILLING: "Błąd rozliczenia",
  DATABASE: "Błąd bazy danych",
  NETWORK: "Błąd sieci"
};
var DICTIONARY = {
  PREPAID: "przedpłacony",
  POSTPAID: "abonamentowy"
};
