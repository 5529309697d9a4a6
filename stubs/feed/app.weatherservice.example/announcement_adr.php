{
 "section": [
  "Welcome",
  "Service notes"
 ],
 "row": {
  "Welcome": [
   "SG Weather now shows the 3-hour forecast by region.",
   "Tap a layer button on the map to see readings by station."
  ],
  "Service notes": [
   "Radar images refresh every 5 minutes."
  ]
 }
}
