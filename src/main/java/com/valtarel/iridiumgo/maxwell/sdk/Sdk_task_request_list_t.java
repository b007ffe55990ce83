/*
 * Wraps a single task request for ksoap2 as one property at index 0, sent under the name
 * "requstList" with Sdk_task_request_t as its declared type. getPropertyCount returns 1, so only
 * index 0 is visited.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class Sdk_task_request_list_t extends SoapObject {
    public Sdk_task_request_t request;

    public Sdk_task_request_list_t() {
        super("","");
    }

    public int getPropertyCount() {
            return 1;
        }
        public Object getProperty(int i) {
            switch (i) {
                case 0: return request;
                case 1: return null;
            }
            return null;
        }
        public void getPropertyInfo(int i, Hashtable table, PropertyInfo propertyInfo) {
            switch (i) {
                case 0: propertyInfo.name = "requstList"; propertyInfo.type = Sdk_task_request_t.class; break;
            }
        }
        /**
         * Returns the wrapped request, which is also what getProperty(0) hands to the serializer;
         * it is null until setRequest_t is called.
         */
        public Sdk_task_request_t getRequest_t() {
            return request;
        }
        public void setRequest_t(Sdk_task_request_t o) {
            request = o;
        }
}
