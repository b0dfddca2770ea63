/*
 * Groups tracking names as nested classes, one per category, each holding CATEGORY_NAME and nested
 * event classes with an EVENT_NAME and usually an enum of labels. An event is only identified by
 * its category and event strings together, since event names such as create and entry repeat
 * across categories. Enum constants are written in lower case, so name() yields exactly the
 * lower-case string as written, and renaming a constant changes that string. Every class here
 * holds only constants.
 */
package com.fenvator.app.sharyshop.globals;

public class TrackingConstants {

    /**
     * Private so the outer holder cannot be instantiated.
     */
    private TrackingConstants() {

    }

    /**
     * Each category is a final class reached by its qualified path, for example
     * ProfileEventCategory.EventCreate.EVENT_NAME.
     */
    public static final class ProfileEventCategory {
        public static final String CATEGORY_NAME = "profile";

        public static final class EventChangeProfile {
            public static final String EVENT_NAME = "change";

            /**
             * Every Label enum in this file starts with error and then lists outcomes of its
             * event; reordering constants changes their ordinal() values.
             */
            public enum Label {
                error, aborted, edited, edit_name_image
            }
        }

        public static final class EventCreate {
            public static final String EVENT_NAME = "create";

            public enum Label {
                error, success
            }
        }

        public static final class EventTakePicture {
            public static final String EVENT_NAME = "take_picture";

            public enum Label {
                error, started, aborted, picture_taken
            }
        }
    }

    public static final class ShoppingListEventCategory {
        public static final String CATEGORY_NAME = "shopping_list";

        public static final class EventCreate {
            public static final String EVENT_NAME = "create";

            public enum Label {
                error, created
            }
        }

        public static final class EventSort {
            public static final String EVENT_NAME = "sort";

            public enum Label {
                error, sort
            }
        }

        public static final class EventEntry {
            public static final String EVENT_NAME = "entry";

            public enum Label {
                /**
                 * Unlike the category and loyalty card entry labels, this set also includes swipe.
                 */
                error, create, delete, show, swipe, move, edit, assigned_id
            }
        }
    }

    public static final class CategoryListEventCategory {
        public static final String CATEGORY_NAME = "category";

        public static final class EventEntry {
            public static final String EVENT_NAME = "entry";

            public enum Label {
                error, create, delete, show, move, edit, assigned_id
            }
        }
    }

    public static final class BonusCardListEventCategory {
        public static final String CATEGORY_NAME = "loyalty_card_list";

        public static final class EventEntry {
            public static final String EVENT_NAME = "entry";

            public enum Label {
                error, create, delete, show, move, edit, assigned_id
            }
        }
    }

    public static final class FriendEventCategory {
        public static final String CATEGORY_NAME = "friend";

        public static final class EventInviteFriend {
            public static final String EVENT_NAME = "invite";

            public enum Label {
                error, request, accept, decline
            }
        }

        public static final class EventSearchFriend {
            public static final String EVENT_NAME = "search";

            public enum Label {
                error, search
            }
        }

        public static final class EventCancelFriend {
            public static final String EVENT_NAME = "cancel";

            public enum Label {
                error, cancel
            }
        }
    }

    /**
     * Activity events carry only names and no Label enum.
     */
    public static final class ActivityEventCategory {
        public static final String CATEGORY_NAME = "activity";

        public static final class EventStart {
            public static final String EVENT_NAME = "start";
        }

        public static final class EventStop {
            public static final String EVENT_NAME = "stop";
        }
    }

    public static final class ScreenEventCategory {
        public static final String CATEGORY_NAME = "screen";

        public static final class EventShow {
            public static final String EVENT_NAME = "show";

            /**
             * Screen events use ScreenName values in place of a Label enum, one per screen, with
             * no error value.
             */
            public enum ScreenName {
                menu, profile, shopping_list, shopping_list_item, friends, info,
                loyalty_card_list, loyalty_card_item, loyalty_card, barcode_scanner, walkthrough,
                category_list, category_item
            }
        }
    }

    public static final class LoginCategory {
        /**
         * Capitalized, unlike the other category names, so any code comparing these strings must
         * match case.
         */
        public static final String CATEGORY_NAME = "Login";

        public static final class EventLoginStart {
            public static final String EVENT_NAME = "login_start";

            public enum Label {
                error, started
            }
        }

        public static final class EventFacebookLogin {
            public static final String EVENT_NAME = "facebook_login";

            public enum Label {
                error, auth_error, started, aborted, token_received, logged_out
            }
        }

        public static final class EventGoogleLogin {
            public static final String EVENT_NAME = "google_login";

            public enum Label {
                error, auth_error, recoverable_auth_error, started, aborted, account_chosen, token_received
            }
        }
    }
}
