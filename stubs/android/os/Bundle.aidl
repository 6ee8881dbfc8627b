// Declares android.os.Bundle as a parcelable for aidl; the class itself is Android's.
package android.os;

parcelable Bundle;
