# Stand-in release of TFA 2.1.0: "installs" it by rewriting the version file that Tomcat serves.
# Run as: sh webapp_deploy.sh tfa tomcat_running, in <site>/WebReporter/dev_help/tfa.
echo "installing $1 2.1.0 ($2)"
printf '{"appVersion": "2.1.0"}' > "../../../tomcat/webapps/$1/version"
