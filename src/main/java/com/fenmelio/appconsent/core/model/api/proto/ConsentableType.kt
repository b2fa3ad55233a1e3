package com.fenmelio.appconsent.core.model.api.proto

// The wire codes of the consentable kinds are those of the public enum.
typealias ConsentableType = com.fenmelio.appconsent.core.model.ConsentableType
