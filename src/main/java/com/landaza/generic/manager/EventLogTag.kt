/*
 * Lists the analytics event names and parameter keys. Each constant overrides value() to return
 * its snake_case string. EventLogManager uses that string either as a Firebase event name or as a
 * Bundle key. FLASH_INFO_TITLE, PAGE_URL and PDF_URL serve only as parameter keys, while the other
 * constants name events.
 */
package com.landaza.generic.manager

enum class EventLogTag {
    NEWS_TAB {
        override fun value(): String {
            return "news_tab"
        }
    },
    ACTIVITIES_TAB {
        override fun value(): String {
            return "activities_tab"
        }
    },
    BENEFITS_TAB {
        override fun value(): String {
            return "benefits_tab"
        }
    },
    ORDERS_TAB {
        override fun value(): String {
            return "orders_tab"
        }
    },
    ACCOUNT_TAB {
        override fun value(): String {
            return "account_tab"
        }
    },
    LEARN_MORE {
        override fun value(): String {
            return "learn_more"
        }
    },
    FLASH_INFO_TITLE {
        override fun value(): String {
            return "flash_info_title"
        }
    },
    ACTIVITY_SHARED {
        override fun value(): String {
            return "activity_shared"
        }
    },
    /**
     * Parameter key shared by tapped flash info, activities, shared activities and the work
     * council website.
     */
    PAGE_URL {
        override fun value(): String {
            return "page_url"
        }
    },
    NEWS_SLIDE_BUTTON {
        override fun value(): String {
            return "news_slide_button"
        }
    },
    FLASH_INFO {
        override fun value(): String {
            return "flash_info"
        }
    },
    ACTIVITY {
        override fun value(): String {
            return "activity"
        }
    },
    YOUR_WORK_COUNCIL {
        override fun value(): String {
            return "your_work_council"
        }
    },
    NEWS_PDF {
        override fun value(): String {
            return "news_pdf"
        }
    },
    ACTIVITIES_PDF {
        override fun value(): String {
            return "activities_pdf"
        }
    },
    ORDERS_PDF {
        override fun value(): String {
            return "orders_pdf"
        }
    },
    PDF_URL {
        override fun value(): String {
            return "pdf_url"
        }
    };

    /**
     * This function is abstract, so a new constant without its own override fails to compile.
     */
    abstract fun value(): String
}
