package app.lanlalix.android
