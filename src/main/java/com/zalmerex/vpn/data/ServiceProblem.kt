/*
 * Each failure kind carries the user-facing Chinese text that ServiceException uses as its
 * message; SecureRecords reports every storage error as STORAGE.
 */
package com.zalmerex.vpn.data

enum class ServiceProblem(val displayMessage: String) {
    PACKAGE_CONFIGURATION("安装包的服务配置无法使用，请安装此品牌的有效版本。"),
    CONFIG_UNAVAILABLE("暂时无法加载服务配置，请检查网络和品牌密钥。"),
    NOT_CONNECTED("暂时无法连接服务，请检查网络后重试。"),
    SIGN_IN_REQUIRED("登录已过期，请重新登录。"),
    INVALID_LOGIN("邮箱或密码无效，请检查后重试。"),
    CAPTCHA_REQUIRED("请在账户网站完成人机验证。"),
    RATE_LIMITED("请求过于频繁，请稍后重试。"),
    UNTRUSTED_RESPONSE("无法确认服务返回的信息，请稍后重试。"),
    INVALID_DATA("暂时无法读取服务数据，请稍后重试。"),
    INACTIVE_SUBSCRIPTION("当前订阅没有可用线路，请检查套餐状态。"),
    REJECTED("服务暂时无法完成此操作，请稍后重试。"),
    STORAGE(""),
}
