// Stand-in for Firebase's FirebaseOptions (see FirebaseApp).
package com.google.firebase;

import android.content.Context;
import android.content.res.Resources;

public final class FirebaseOptions {
    final String applicationId;
    final String gcmSenderId;

    private FirebaseOptions(Builder builder) {
        applicationId = builder.applicationId;
        gcmSenderId = builder.gcmSenderId;
    }

    /** Read from the string resources that the google-services plugin writes. */
    static FirebaseOptions fromResource(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("google_app_id", "string", context.getPackageName());
        if (id == 0) {
            return null;
        }
        int senderId = resources.getIdentifier("gcm_defaultSenderId", "string", context.getPackageName());
        return new Builder()
                .setApplicationId(resources.getString(id))
                .setGcmSenderId(senderId == 0 ? null : resources.getString(senderId))
                .build();
    }

    public static final class Builder {
        private String applicationId;
        private String gcmSenderId;

        /**
         * The API key, project id and storage bucket are ignored here; Firebase's builder keeps
         * them in the options.
         */
        public Builder setApiKey(String apiKey) {
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setProjectId(String projectId) {
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public Builder setStorageBucket(String storageBucket) {
            return this;
        }

        public FirebaseOptions build() {
            if (applicationId == null || applicationId.isEmpty()) {
                throw new IllegalStateException("ApplicationId must be set.");
            }
            return new FirebaseOptions(this);
        }
    }
}
