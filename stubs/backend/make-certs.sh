#!/bin/sh
# Replacement of the app's REST backend, for running and testing the app here: (re)makes its TLS files.
#   keystore.p12     key + self-signed certificate for every host name of ../hosts (server side)
#   truststore.p12   that certificate alone, for the app's JVM:
#     -Djavax.net.ssl.trustStore=stubs/backend/truststore.p12 -Djavax.net.ssl.trustStorePassword=raskils
#     -Djavax.net.ssl.trustStoreType=PKCS12
#   cert.pem         the same certificate, for curl --cacert
# Both stores have the password "raskils". Run from stubs/backend.
set -e
rm -f keystore.p12 truststore.p12 cert.pem
SAN=dns:api.backend.example,dns:api.service.example,dns:api.sportsapp.example,dns:api.sportapp.example
SAN=$SAN,dns:api.photo-app.example,dns:api.social-app.example,dns:api.followapp.example,dns:api.app.example
SAN=$SAN,dns:api.example,dns:api.photochallenge.example,dns:api.sportsfeed.example,dns:api.mention-search.example
SAN=$SAN,dns:localhost,ip:127.0.0.1
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -startdate -1y -validity 36500 -dname "CN=api.backend.example" \
  -ext "SAN=$SAN" -storetype PKCS12 -keystore keystore.p12 -storepass raskils -keypass raskils
keytool -exportcert -rfc -alias backend -keystore keystore.p12 -storepass raskils -file cert.pem
keytool -importcert -noprompt -alias backend -file cert.pem -storetype PKCS12 \
  -keystore truststore.p12 -storepass raskils
