package app.search

/** Course search suggestions (a Gson model of the reader REST API; no caller reads its fields). */
class SearchSuggestionResponse
