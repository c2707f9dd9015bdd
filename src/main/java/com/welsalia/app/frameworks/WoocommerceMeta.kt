/*
 * Carries one record of dashboard and report preference values between JSON and Kotlin, with Gson
 * mapping each snake_case key onto a camelCase property. Every value is kept as a mutable String,
 * even the ones that look like timestamps, row counts or column lists.
 */
package com.welsalia.app.frameworks

import com.google.gson.annotations.SerializedName

data class WoocommerceMeta(
    @SerializedName("activity_panel_inbox_last_read")
    var activityPanelInboxLastRead: String = "",
    @SerializedName("activity_panel_reviews_last_read")
    var activityPanelReviewsLastRead: String = "",
    @SerializedName("categories_report_columns")
    var categoriesReportColumns: String = "",
    @SerializedName("coupons_report_columns")
    var couponsReportColumns: String = "",
    @SerializedName("customers_report_columns")
    var customersReportColumns: String = "",
    @SerializedName("dashboard_chart_interval")
    var dashboardChartInterval: String = "",
    @SerializedName("dashboard_chart_type")
    var dashboardChartType: String = "",
    @SerializedName("dashboard_leaderboard_rows")
    var dashboardLeaderboardRows: String = "",
    @SerializedName("dashboard_sections")
    var dashboardSections: String = "",
    @SerializedName("orders_report_columns")
    var ordersReportColumns: String = "",
    @SerializedName("products_report_columns")
    var productsReportColumns: String = "",
    @SerializedName("revenue_report_columns")
    var revenueReportColumns: String = "",
    @SerializedName("taxes_report_columns")
    var taxesReportColumns: String = "",
    @SerializedName("variations_report_columns")
    var variationsReportColumns: String = ""
)
