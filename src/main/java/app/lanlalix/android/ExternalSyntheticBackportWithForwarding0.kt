package app.lanlalix.android

// D8$$SyntheticClass
